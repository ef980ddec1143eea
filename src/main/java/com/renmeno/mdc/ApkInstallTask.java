/*
 * Waits for a downloaded APK either to finish installing or to fail downloading, then cleans up.
 * The constructor registers this one receiver for package-added events and for a download-failed
 * action. On a matching install it relays the stored broadcast, opens MDActivity, then exits,
 * connects CTService or calls handleServiceInstalled, depending on the service's flags. Either
 * outcome unregisters the receiver and deletes the APK file.
 */
package com.renmeno.mdc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.renmeno.android.lib.AdminRemovalHandler;
import com.renmeno.android.lib.common.CTService;

import java.io.File;

final class ApkInstallTask extends BroadcastReceiver
{
	final MDService service;
	private Intent broadcast;
	private String apkPath;
	private String packageName;
	
	public ApkInstallTask(MDService service, Context context, String packageName, Intent broadcast, String apkPath)
	{
		this.service = service;
		this.packageName = packageName;
		this.broadcast = broadcast;
		this.apkPath = apkPath;
	
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		// Package-added intents carry a package URI, so a filter without this scheme would match
		// none of them.
		filter.addDataScheme("package");
		context.registerReceiver(this, filter);
		
		// The failure broadcast carries no data, so it needs its own filter that matches by action
		// alone.
		filter = new IntentFilter("BROADCAST_ACTION_DOWNLOAD_FAILED");
		context.registerReceiver(this, filter);
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		Uri packageUri = intent.getData();
		String addedPackage = (packageUri == null ? null : packageUri.getSchemeSpecificPart());

		String intentAction = intent.getAction();
		if (Intent.ACTION_PACKAGE_ADDED.startsWith(intentAction)
				&& addedPackage.equals(this.packageName))
		{
			// Unregistering first means a later install cannot run this branch again.
			context.unregisterReceiver(this);
			this.service.sendBroadcast(this.broadcast);
			
			Intent mainIntent = new Intent(MDService.getInstance(), MDActivity.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.service.startActivity(mainIntent);
			
			if (!this.service.enterpriseSdk && !this.service.lgMdm)
			{
				if (!MDService.manager.isActive())
				{
					System.exit(0);
				}
				else
				{
					final CTService service = CTService.getInstance();
		    		// The debug flag comes from the app's manifest, not from the service.
		    		final boolean enableDebug = (this.service.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
					service.connectService(enableDebug);
				}
			}
			else
			{
				MDService.handleServiceInstalled(this.service);
			}
			
			new File(this.apkPath).delete();
		}
		else if ("BROADCAST_ACTION_DOWNLOAD_FAILED".equals(intentAction))
		{
			context.unregisterReceiver(this);
			
			new File(this.apkPath).delete();
			boolean externalStorage404 = intent.getBooleanExtra("BROADCAST_EXTRA_404", false);  					
			// The extra defaults to false when the sender omits it.
			new AdminRemovalHandler(this.service.getApplicationContext()).setBoolean("SERVICE_DOWNLOAD_404_STORAGE", externalStorage404);  				
		}
	}
}
