/*
 * Click handler that closes the given activity only when built with finishOnClick true; otherwise
 * the click does nothing.
 */
package com.renmeno.mdc;

import android.view.View;

final class FinishOnClickListener implements View.OnClickListener
{
	final boolean finishOnClick;
	final MDActivity activity;
	
	FinishOnClickListener(MDActivity activity, boolean finishOnClick)
	{
		this.activity = activity;
		this.finishOnClick = finishOnClick;
	}

	@Override
	public final void onClick(View v)
	{
		if (this.finishOnClick)
			this.activity.finish();
	}
}
