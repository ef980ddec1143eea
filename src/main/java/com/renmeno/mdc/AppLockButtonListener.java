/*
 * On click, sends the user home, kills the locked app's background process, then closes the lock
 * screen.
 */
package com.renmeno.mdc;

import android.view.View;

final class AppLockButtonListener implements View.OnClickListener {
	final AppLockActivity activity;
	AppLockButtonListener(AppLockActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.goHome();
		activity.killBackgroundProcess(activity.lockAppId);
		activity.finish();
	}
}
