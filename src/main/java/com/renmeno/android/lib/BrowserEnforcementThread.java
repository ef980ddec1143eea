/*
 * Polls every three seconds while the owning BrowserEnforcer keeps its enforcing flag set. When
 * the foreground activity belongs to a listed browser package, it launches the home screen,
 * removes the reason from the owner's listener, waits one second and then kills that package's
 * background processes. Clearing enforcing ends the loop after the current sleep.
 */
package com.renmeno.android.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.renmeno.mdc.MDService;

final class BrowserEnforcementThread extends Thread {
	final BrowserEnforcer owner;
	final String reason;
	
	BrowserEnforcementThread(BrowserEnforcer owner, String name, String reason) {
		super(name);
		this.owner = owner;
		this.reason = reason;
	}

	@Override
	public final void run() {
		ActivityManager am = (ActivityManager) owner.context.getSystemService(Context.ACTIVITY_SERVICE);		

		while (owner.enforcing) {
			// Any exception in a check is swallowed so the loop keeps polling.
			try {
				String pack = MDService.getTopActivityPackage();
				if (owner.browsers.contains(pack)) {
					// bring user home
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
			        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        owner.context.startActivity(intent);
			        
			    	owner.listener.remove(reason);
			        
			        // give it a second to finish the operation
					try {
						sleep(1000);
					} catch (InterruptedException e) {
					}
					
					am.killBackgroundProcesses(pack);				
				}				
			} catch (Exception e) {
			}
	        
	        // wait for next check
			try {
				sleep(3000);
			} catch (InterruptedException e) {
			}			
		}
	}
}
