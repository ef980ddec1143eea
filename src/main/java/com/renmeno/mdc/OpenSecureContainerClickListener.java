/*
 * Opens SecureContainerActivity on click, always setting its BROADCAST_HAS_BACK extra to false.
 */
package com.renmeno.mdc;

import android.content.Intent;
import android.view.View;

final class OpenSecureContainerClickListener implements View.OnClickListener
{
	final MDActivity activity;
	
	OpenSecureContainerClickListener(MDActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		Intent filesIntent = new Intent(this.activity.getApplicationContext(), SecureContainerActivity.class);
		filesIntent.putExtra("BROADCAST_HAS_BACK", false);
		this.activity.startActivity(filesIntent);
	}
}
