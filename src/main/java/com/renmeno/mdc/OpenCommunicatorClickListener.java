/*
 * Opens the CommunicatorTabs screen on click. It builds the intent from the application context
 * and starts it from the activity.
 */
package com.renmeno.mdc;

import android.content.Intent;
import android.view.View;

import com.renmeno.mdc.communicator.CommunicatorTabs;

final class OpenCommunicatorClickListener implements View.OnClickListener
{
	final MDActivity activity;
	
	OpenCommunicatorClickListener(MDActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		Intent communicatorIntent = new Intent(this.activity.getApplicationContext(), CommunicatorTabs.class);		
		this.activity.startActivity(communicatorIntent);
	}
}
