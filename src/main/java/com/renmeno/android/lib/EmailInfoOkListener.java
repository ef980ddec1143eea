package com.renmeno.android.lib;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * OK of the credential prompt: an invalid e-mail address or an empty password turns its label red
 * and keeps the prompt open; otherwise the entries go to MDGetCredentials by local broadcast (type
 * 10000) and the prompt closes. An empty user name is sent as none.
 */
final class EmailInfoOkListener implements View.OnClickListener
{
	final MDGetCredentials.MDGetCredendialsActivity activity;
	final EditText email, username, password;
	final TextView emailLabel, usernameLabel, passwordLabel;

	EmailInfoOkListener(MDGetCredentials.MDGetCredendialsActivity activity, EditText email, EditText username,
			EditText password, TextView emailLabel, TextView usernameLabel, TextView passwordLabel)
	{
		this.activity = activity;
		this.email = email;
		this.username = username;
		this.password = password;
		this.emailLabel = emailLabel;
		this.usernameLabel = usernameLabel;
		this.passwordLabel = passwordLabel;
	}

	@Override
	public void onClick(View v)
	{
		String emailText = email.getText().toString().trim();
		String usernameText = username.getText().toString().trim();
		String passwordText = password.getText().toString();
		boolean emailValid = MDGetCredentials.MDGetCredendialsActivity.isValidEmail(emailText);
		// the user name label keeps the normal colour
		ColorStateList normal = usernameLabel.getTextColors();
		emailLabel.setTextColor(emailValid ? normal : ColorStateList.valueOf(Color.RED));
		passwordLabel.setTextColor(passwordText.length() > 0 ? normal : ColorStateList.valueOf(Color.RED));
		if (!emailValid || passwordText.length() == 0)
			return;

		activity.submitted = true;
		Intent intent = new Intent(MDGetCredentials.class.getName());
		intent.putExtra("type", 10000);
		intent.putExtra("email", emailText);
		intent.putExtra("username", usernameText.length() > 0 ? usernameText : null);
		intent.putExtra("password", passwordText);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		activity.finish();
	}
}
