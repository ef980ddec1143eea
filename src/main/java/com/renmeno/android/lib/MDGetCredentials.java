/*
 * Blocks a calling thread until the user enters account credentials in a dialog activity, which
 * sends them back through an in-app local broadcast. requestCredentials registers this receiver,
 * launches the activity with the current values and an error flag, then waits on lock. onReceive,
 * for type 10000, writes the email, username and password into the same Credentials object and
 * wakes the waiter. Local broadcasts arrive on the main thread, so the caller must be a background
 * thread. An instance serves one request, since answered is never reset.
 */
package com.renmeno.android.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renmeno.location.Credentials;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;

import java.util.Date;

public class MDGetCredentials extends BroadcastReceiver {
	/**
	 * The caller's object, mutated in place by onReceive and returned.
	 */
	Credentials credentials;
	private Object lock = new Object();
	private boolean answered;

	public final Credentials requestCredentials(Context context, Credentials credentials, boolean error) {
		this.credentials = credentials;
		// in-app only: no other app can answer in the user's place
		LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(MDGetCredentials.class.getName()));
		
		// The current-time data URI makes each request intent distinct.
		Intent intent = new Intent("", Uri.parse(String.valueOf(new Date().getTime())), context, MDGetCredendialsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Bundle extras = new Bundle();
		extras.putString("email", credentials.emailAddress);
		extras.putString("username", credentials.userName);
		extras.putString("password", credentials.password);
		extras.putString("account_name", credentials.accountName);
		extras.putBoolean("error", error);
		intent.putExtras(extras);
		context.startActivity(intent);
		// block until the dialog broadcasts the entered credentials
		synchronized(this.lock) {
			try {
				// The loop survives spurious wakeups. An interrupt ends the wait and returns the
				// credentials as they stand.
				while (!this.answered) {
					this.lock.wait();
				}
			}
			catch (InterruptedException ex) {}
		}
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		return this.credentials;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// Only type 10000 is taken. Fields not sent, such as accountName and serverHost, keep
		// their values.
		if (extras.getInt("type") == 10000) {
			this.credentials.emailAddress = extras.getString("email");
			this.credentials.userName = extras.getString("username");
			this.credentials.password = extras.getString("password");
			synchronized(this.lock) {
				this.answered = true;
				this.lock.notifyAll();
			}
		}
	}
	
	/**
	 * Form that shows the current values, or label hints where values are empty, plus an error
	 * line when asked. It cannot be dismissed with back.
	 */
	public static class MDGetCredendialsActivity extends Activity {
		boolean submitted = false;

		static boolean isValidEmail(CharSequence target) {
			// Null and empty input are rejected before the pattern is tried.
			return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.email_info_dlg);
			boolean error = false;
			
			String title = null;
			String email = null;
			String password = null;
			String username = null;
			
			Bundle extras = this.getIntent().getExtras();
			if (extras != null) {
				title = extras.getString("account_name");
				username = extras.getString("username");
				email = extras.getString("email");
				password = extras.getString("password");
				error = extras.getBoolean("error", false);
			}
			final EditText emailField = (EditText)this.findViewById(R.id.emailInfoEmail);
			final EditText usernameField = (EditText)this.findViewById(R.id.emailInfoUsername);
			final EditText passwordField = (EditText)this.findViewById(R.id.emailInfoPassword);
			TextView titleView = (TextView)this.findViewById(R.id.emailInfoTitle);
			final TextView emailLabel = (TextView)this.findViewById(R.id.emailInfoTextEmail);
			final TextView passwordLabel = (TextView)this.findViewById(R.id.emailInfoTextPassword);
			final TextView usernameLabel = (TextView)this.findViewById(R.id.emailInfoTextUsername);
			final TextView errorText = (TextView)this.findViewById(R.id.emailInfoError);
			if (email != null && email.length() > 0) {
				emailField.setText(email);
			} else {
				emailField.setHint(AppConfig.getInstance().emailLabel);
			}
			if (username != null && username.length() > 0) {
				usernameField.setText(username);
			} else {
				usernameField.setHint(AppConfig.getInstance().usernameLabel);
			}
			if (password != null && password.length() > 0) {
				passwordField.setText(password);
			} else {
				passwordField.setHint(AppConfig.getInstance().passwordLabel);
			}
			if (title != null) {
				// For example, the title "Mail" and account "Work" give "Mail - Work".
				titleView.setText(AppConfig.getInstance().title + " - " + title);
			} else {
				titleView.setText(AppConfig.getInstance().title);				
			}
			emailLabel.setText(AppConfig.getInstance().emailLabel);
			passwordLabel.setText(AppConfig.getInstance().passwordLabel);
			usernameLabel.setText(AppConfig.getInstance().usernameLabel);
			if (error) {
				errorText.setVisibility(View.VISIBLE);
				errorText.setText(AppConfig.getInstance().errorMessage);
			} else {
				errorText.setVisibility(View.INVISIBLE);				
			}
			
			((Button)this.findViewById(R.id.buttonOK)).setOnClickListener(new EmailInfoOkListener(this, emailField, usernameField, passwordField, emailLabel, usernameLabel, passwordLabel));
		}
		
		public void onResume() {
			super.onResume();
			// Keeps the soft keyboard visible each time the form resumes.
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		
		public void onDestroy() {
			super.onDestroy();
			// the dialog may not be dismissed without submitting; show it again
			if (!this.submitted) {
				Intent intent = this.getIntent();
				intent.putExtra("error", true);
				this.finish();
				this.startActivity(intent);
			}
		}
		
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Consuming the back key keeps the form open.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
	}
}
