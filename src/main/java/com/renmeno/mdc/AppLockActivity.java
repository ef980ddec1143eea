package com.renmeno.mdc;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;

/**
 * Lock screen over a blocked app: the right password lets the user back into it; a wrong one, the
 * cancel button or back sends the user home and stops the app.
 */
public class AppLockActivity extends Activity {
	String password;
	String lockAppId;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setpassword);
		this.password = getIntent().getStringExtra("BUNDLE_PASSWORD_STR");
		this.lockAppId = getIntent().getStringExtra("BUNDLE_LOCK_APP_ID");
		((TextView) findViewById(R.id.setpasswordTitle)).setText(AppConfig.getInstance().passwordDialogTitle);
		findViewById(R.id.passwordDetailStr).setVisibility(View.GONE);
		findViewById(R.id.secondPasswordInput).setVisibility(View.GONE);
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		final ClearEditText input = (ClearEditText) findViewById(R.id.firstPasswordInput);
		input.setHint(AppConfig.getInstance().passwordHint);
		final TextView ok = (TextView) findViewById(R.id.setPasswordButton);
		ok.setText(AppConfig.getInstance().okLabel);
		ok.setOnClickListener(new AppLockClickListener(this, input));
		final TextView cancel = (TextView) findViewById(R.id.canceldButton);
		cancel.setText(AppConfig.getInstance().cancelLabel);
		cancel.setOnClickListener(new AppLockButtonListener(this));
	}

	@Override
	public void onBackPressed() {
		new AppLockButtonListener(this).onClick(null);
	}

	final void goHome() {
		final Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(home);
	}

	final void killBackgroundProcess(final String packageName) {
		if (packageName != null) {
			((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(packageName);
		}
	}
}
