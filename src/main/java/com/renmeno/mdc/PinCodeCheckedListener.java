/*
 * Switches the PIN screen between its two login forms when the advanced checkbox changes. Checked
 * shows the user, password and domain fields and hides the PIN field; unchecked does the reverse.
 * Focus moves to the first field of the form now shown. PinCodeSubmitClickListener reads the same
 * checkbox to pick which fields to submit.
 */
package com.renmeno.mdc;

import android.view.View;
import android.widget.CompoundButton;

final class PinCodeCheckedListener implements CompoundButton.OnCheckedChangeListener
{
	final PinCodeActivity activity;
	
	PinCodeCheckedListener(PinCodeActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
		{
			this.activity.pinInput.setVisibility(View.GONE);
			this.activity.userInput.setVisibility(View.VISIBLE);
			this.activity.passwordInput.setVisibility(View.VISIBLE);
			this.activity.domainInput.setVisibility(View.VISIBLE);
			this.activity.userInput.requestFocus();
		}
		else
		{
			this.activity.pinInput.setVisibility(View.VISIBLE);
			this.activity.userInput.setVisibility(View.GONE);
			this.activity.passwordInput.setVisibility(View.GONE);
			this.activity.domainInput.setVisibility(View.GONE);
			this.activity.pinInput.requestFocus();
		}
	}
}
