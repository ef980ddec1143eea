package com.renmeno.mdc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The wake-up alarm that Options.setDelay arms: runs the next sync, or starts the service when
 * the process was gone.
 */
public final class AlarmReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (MDService.manager != null) {
			MDService.manager.requestCheck();
		} else {
			context.startService(new Intent(context, MDService.class));
		}
	}
}
