/*
 * Closes the owning install activity when a broadcast arrives whose extras carry type 1000; every
 * other type is ignored.
 */
package com.renmeno.mdc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class ActivityFinishReceiver extends BroadcastReceiver {
	final SafeInstallActivity activity;
	
	ActivityFinishReceiver(SafeInstallActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The broadcast must carry extras, since getExtras returns null when there are none.
		Bundle extras = intent.getExtras();
		switch (extras.getInt("type")) {
		case 1000:
			activity.finish();
			break;
		default:
			break;
		}
	}
}
