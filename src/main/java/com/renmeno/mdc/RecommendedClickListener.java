/*
 * Starts RecommendedActivity when the attached view is clicked, building the intent from the
 * owning MDActivity's application context.
 */
package com.renmeno.mdc;

import android.content.Intent;
import android.view.View;

/**
 * Click listener that opens the recommended activity.
 * 
 */
final class RecommendedClickListener implements View.OnClickListener {

	final MDActivity activity;

	RecommendedClickListener(MDActivity mdActivity) {
		activity = mdActivity;
	}

	@Override
	public final void onClick(View view) {
		// No extras are added, so the started activity gets only its class.
		Intent callIntent = new Intent(activity.getApplicationContext(),
				RecommendedActivity.class);
		activity.startActivity(callIntent);
	}
}
