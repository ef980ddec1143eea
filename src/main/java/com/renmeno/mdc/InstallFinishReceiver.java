package com.renmeno.mdc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that finishes a CTServiceInstallActivity on request.
 * 
 */
final class InstallFinishReceiver extends BroadcastReceiver {
	
	final CTServiceInstallActivity installActivity;
	
	/**
	 * Constructor for a receiver to finish CTServiceInstallActivity.
	 * 
	 * @param activity
	 *            CTServiceInstallActivity instance to finish.
	 */
	InstallFinishReceiver(CTServiceInstallActivity activity) {
		installActivity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Assumes the intent carries extras. Only type 1000 finishes the activity; other types are
		// ignored.
		final int type = intent.getExtras().getInt("type");
		switch (type) {
		case 1000:
			installActivity.finish();
			break;
		}
	}
}
