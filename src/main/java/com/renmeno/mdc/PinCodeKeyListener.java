package com.renmeno.mdc;

import android.view.KeyEvent;
import android.widget.TextView;

final class PinCodeKeyListener implements TextView.OnEditorActionListener
{
	final PinCodeActivity activity;
	
	PinCodeKeyListener(PinCodeActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if (actionId == 4)
		{
			this.activity.loginButton.performClick();
			return true;
		}
		return false;
	}
}
