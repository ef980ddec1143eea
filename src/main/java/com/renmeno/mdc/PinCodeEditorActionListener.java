/*
 * Lets the keyboard's Send action submit the PIN form by clicking the login button.
 */
package com.renmeno.mdc;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class PinCodeEditorActionListener implements TextView.OnEditorActionListener
{
	final PinCodeActivity activity;
	
	PinCodeEditorActionListener(PinCodeActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_SEND)
		{
			this.activity.loginButton.performClick();
			return true;
		}
		// Returning false for any other action leaves it to the default editor handling.
		return false;
	}
}
