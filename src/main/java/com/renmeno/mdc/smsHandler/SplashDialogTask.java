package com.renmeno.mdc.smsHandler;

import android.app.Activity;
import android.view.View;

/** The button of the SMS notice: closes the compose screen. */
final class SplashDialogTask implements View.OnClickListener {
	final Activity activity;

	SplashDialogTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.finish();
	}
}
