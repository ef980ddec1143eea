/*
 * Device-admin receiver that ties admin events to MDService. It forces a password change once the
 * password has expired and reloads the password policy when admin is enabled. When removal is
 * requested it wipes or locks the device according to stored preferences, and when admin is
 * disabled it broadcasts the change and starts the service.
 */
package com.renmeno.android.lib;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renmeno.location.Logger;
import com.renmeno.mdc.MDService;

import java.util.Date;

public class DeviceAdmin extends DeviceAdminReceiver {
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING)) {
			// if the expiration date has already passed, force a password change
			Bundle extras = intent.getExtras();
			Date now = new Date();
			// With no extras the expiration stays 0, which is always at or before now, so a change
			// is forced.
			long expiration = 0L;
			if (extras != null) {
				expiration = extras.getLong("expiration");
			}
			if (Logger.isDebugEnabled()) Logger.debug("DeviceAdmin.onReceive ACTION_PASSWORD_EXPIRING " + expiration + " " + now.getTime());
			if (expiration <= now.getTime()) {
				try {
					// Any failure here, such as no running service or a different policy type, is
					// silently ignored.
					APasswordPolicy ap = (APasswordPolicy)MDService.getInstance().getEnterpriseManager().getPasswordPolicy();
					ap.enforcePasswordChange(true);
				}
				catch (Exception ex) {}
			}
		}
		else if (intent.getAction().equals(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED)) {
			this.onPasswordChanged(context, intent);
		}
		else {
			if (Logger.isDebugEnabled()) Logger.debug("DeviceAdmin.onReceive " + intent.getAction());
		}
		// Called for every action, so DeviceAdminReceiver still dispatches its own callbacks. This
		// means the empty onPasswordChanged can run twice for one intent.
		super.onReceive(context, intent);
	}

	
	public void onEnabled(Context context, Intent arg1) {		
		super.onEnabled(context, arg1);
		if (MDService.getInstance() != null && MDService.getInstance().getManager() != null) {
			MDService.getInstance().getManager().setEnabled(true);
		}
		// the policy the server sent while the admin was inactive
		if (MDService.getEnterpriseManager() != null) {
			try {
				MDService.getEnterpriseManager().getPasswordPolicy().load();
			} catch (Exception ex) {
				Logger.warning("DeviceAdmin.onEnabled", ex);
			}
		}
	}
	

	public CharSequence onDisableRequested(Context context, Intent arg1) {
		try {
			AdminRemovalHandler prefs = new AdminRemovalHandler(context);
			// A wipe preference wins over lock. Each preference counts as set when its value is
			// not null, and the lock value is passed to lockDevice as the password.
			if (prefs.getString("SECURITY_ADMIN_REMOVAL_WIPE") != null) {
				MDService.getInstance().getEnterpriseManager().getDeviceManager().wipeDevice();
			} else if (prefs.getString("SECURITY_ADMIN_REMOVAL_LOCK_PASSWORD") != null) {
				MDService.getInstance().getEnterpriseManager().getDeviceManager().lockDevice(prefs.getString("SECURITY_ADMIN_REMOVAL_LOCK_PASSWORD"));
			}
		}
		catch (Exception ex) {
			Logger.warning("onDisableRequested", ex);
		}		
		// Removal is never blocked: errors are logged and super's message is returned.
		return super.onDisableRequested(context, arg1);
	}
	

	public void onDisabled(Context context, Intent arg1) {		
		// Broadcasts type 10000 on the APasswordPolicy action and starts MDService, then marks the
		// manager disabled if the service is up.
		Intent intent = new Intent(APasswordPolicy.class.getName());
		intent.putExtra("type", 10000);
		context.sendBroadcast(intent);
		context.startService(new Intent(context, MDService.class));

		if (MDService.getInstance() != null && MDService.getInstance().getManager() != null) {
			MDService.getInstance().getManager().setEnabled(false);
		} else {
			Logger.warning("DeviceAdmin.onDisabled service not running");
		}
		super.onDisabled(context, arg1);
	}
	
	public void onPasswordChanged(Context context, Intent arg1) {
		// intentionally left empty
	}
	
	public void onPasswordFailed(Context context, Intent arg1) {
		super.onPasswordFailed(context, arg1);
	}
	
	public void onPasswordSucceeded(Context context, Intent arg1) {		
		super.onPasswordSucceeded(context, arg1);
	}
}
