/*
 * Sends the login request from the PIN screen. It uses credentials when the advanced checkbox is
 * checked and the trimmed PIN otherwise. Invalid input leaves the button untouched and sends
 * nothing.
 */
package com.renmeno.mdc;

import android.view.View;

final class PinCodeSubmitClickListener implements View.OnClickListener
{
	final PinCodeActivity activity;
	
	PinCodeSubmitClickListener(PinCodeActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		if (this.activity.advancedCheckBox.isChecked())
		{
			if (PinCodeActivity.isInputValid(this.activity.userInput)
					&& PinCodeActivity.isInputValid(this.activity.domainInput)
					&& PinCodeActivity.isInputValid(this.activity.passwordInput))
			{
				// Making the button unclickable stops repeat submissions; PinCodeReceiver makes it
				// clickable again on a failure broadcast.
				this.activity.loginButton.setClickable(false);
				MDService.getInstance().getManager().loginWithCredentials(
					this.activity.userInput.getText().toString(),
					this.activity.domainInput.getText().toString(), 
					this.activity.passwordInput.getText().toString());
			}
		}
		else if (PinCodeActivity.isInputValid(this.activity.pinInput))
		{
			this.activity.loginButton.setClickable(false);
			MDService.getInstance().getManager().loginWithPin(
				this.activity.pinInput.getText().toString().trim());
		}
	}
}
