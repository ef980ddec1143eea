package com.renmeno.mdc;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renmeno.android.lib.common.ConnectionState;
import com.renmeno.sync.AppConfig;

/**
 * Broadcast receiver class to listen for MDService events.
 */
final class MDActivityCommandReceiver extends BroadcastReceiver {
	
	final MDActivity activity;
	
	/**
	 * Constructor for an MDActivity command receiver.
	 * 
	 * @param mdActivity
	 *            MDActivity containing the state to be updated.
	 */
	MDActivityCommandReceiver(MDActivity mdActivity) {
		activity = mdActivity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Assumes the intent carries extras. Types other than 1000 to 1003 are ignored.
		final int type = intent.getExtras().getInt("type");

		switch (type) {
		case 1000:
			activity.moveTaskToBack(true);
			break;
		case 1001:
			// Wakes any threads waiting on the shared ConnectionState before the activity
			// finishes. This is skipped when no instance exists.
			final ConnectionState syncLock = ConnectionState.getInstance();
			if (syncLock != null) {
				synchronized (syncLock) {
					syncLock.notifyAll();
				}
			}
			activity.finish();
			break;
		case 1002:
			// Restarts with the activity's own intent.
			activity.startActivity(activity.getIntent());
			break;
		case 1003:
			/* Request device administrator activation if no dialog is showing. */
			if (activity.messageDialog == null) {
				// Skipped while a message dialog is showing. Request code 1234 identifies this
				// result in onActivityResult.
				final Intent callIntent = new Intent(
						DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				callIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
						MDService.getEnterpriseManager().getAdminComponent());
				callIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
						AppConfig.getInstance().deviceAdminExplanation);
				activity.startActivityForResult(callIntent,
						1234);
			}
			break;
		}
	}
}
