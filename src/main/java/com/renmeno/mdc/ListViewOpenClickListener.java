package com.renmeno.mdc;

import android.content.Intent;
import android.view.View;

/**
 * Click listener for main menu buttons that open the categorized list views.
 * 
 */
final class ListViewOpenClickListener implements View.OnClickListener {

	final MDActivity activity;
	final int type;

	/**
	 * Constructor for a list view menu button click handler.
	 * 
	 * @param mdActivity
	 *            MDActivity context for the list view.
	 * 
	 * @param listType
	 *            int containing the type of list view to display.
	 */
	ListViewOpenClickListener(MDActivity mdActivity, int listType) {
		activity = mdActivity;
		type = listType;
	}

	/**
	 * Worker method to handle the click of a main menu button by launching the
	 * appropriate list activity.
	 */
	@Override
	public final void onClick(View v) {
		// The "type" extra tells ListViewActivity which list to show.
		final Intent callIntent = new Intent(activity.getApplicationContext(),
				ListViewActivity.class);
		callIntent.putExtra("type", type);
		activity.startActivity(callIntent);
	}
}
