/*
 * Checks the typed text against the activity's password when the button is tapped. A wrong or
 * empty entry sends the user home and kills the locked app's background process, and the lock
 * screen always closes.
 */
package com.renmeno.mdc;

import android.view.View;
import android.widget.EditText;

import com.renmeno.location.Logger;

final class AppLockClickListener implements View.OnClickListener
{
	final EditText input;
	final AppLockActivity activity;
	
	AppLockClickListener(AppLockActivity app, EditText input)
	{
		this.activity = app;
		this.input = input;
	}

	@Override
	public final void onClick(View v)
	{
		String text = this.input.getText().toString();
		boolean success = false;
		
		if(text != null && text.length() > 0)
		{
			if(Logger.isDebugEnabled())
				Logger.debug("AdminDisabledActivity: user entered a password");
			
			// The match is exact and case-sensitive, so "abc" does not unlock a password "ABC".
			if(text != null && text.equals(this.activity.password))
			{
				success = true;
			}
		}
		
		if(!success)
		{
			this.activity.goHome();
			this.activity.killBackgroundProcess(this.activity.lockAppId);
		}
		this.activity.finish();
	}
}
