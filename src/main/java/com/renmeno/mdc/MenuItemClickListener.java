/*
 * Lets an ordinary view trigger the activity's options-menu handling by passing the stored menu
 * item to onOptionsItemSelected on every click.
 */
package com.renmeno.mdc;

import android.view.View;

import com.actionbarsherlock.view.MenuItem;

final class MenuItemClickListener implements View.OnClickListener
{
	final MenuItem item;
	final MDActivity activity;
	
	MenuItemClickListener(MDActivity activity, MenuItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onClick(View v)
	{
		this.activity.onOptionsItemSelected(item);
	}
}
