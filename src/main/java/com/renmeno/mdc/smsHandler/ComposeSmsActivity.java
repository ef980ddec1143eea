/*
 * Activity that shows the splash layout and, on each resume, a configurable SMS dialog whose
 * button runs a SplashDialogTask for this activity.
 */
package com.renmeno.mdc.smsHandler;

import android.app.Activity;
import android.os.Bundle;

import com.renmeno.mdc.dialog.MessageDialog;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;

public class ComposeSmsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Called from onResume, not onCreate, so the dialog is shown again each time the activity
		// returns to the foreground.
		MessageDialog.showCustomDialog(this, AppConfig.getInstance().smsDialogTitle, AppConfig.getInstance().smsDialogMessage, AppConfig.getInstance().smsButtonText, -1, new SplashDialogTask(this), null, -1, null, null, null, false);
	}
}
