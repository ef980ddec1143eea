/*
 * Updates the PIN screen from login status broadcasts, chosen by the integer type extra; other
 * type values are ignored.
 */
package com.renmeno.mdc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class PinCodeReceiver extends BroadcastReceiver
{
	final PinCodeActivity activity;
	
	PinCodeReceiver(PinCodeActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
		
		switch (bundle.getInt("type"))
		{
			// Failure: restores the button and checkbox so the user can retry, and shows the error
			// text on the button.
			case 10000:
				this.activity.loginButton.setProgress(-1);
				this.activity.advancedCheckBox.setEnabled(true);
				this.activity.loginButton.setClickable(true);
				this.activity.loginButton.setText(bundle.getString("error"));
				break;

			// In progress: locks the checkbox so the form cannot switch while the login runs.
			case 10001:
				this.activity.loginButton.setProgress(1);
				this.activity.advancedCheckBox.setEnabled(false);
				break;

			// Success: marks the activity unlocked before closing it.
			case 10002:
				this.activity.unlocked = true;
				this.activity.finish();
				break;
		}
	}
}
