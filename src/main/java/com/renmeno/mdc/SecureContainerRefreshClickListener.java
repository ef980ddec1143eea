/*
 * Tapping refresh asks the container activity to finish all its screens through finishAll.
 */
package com.renmeno.mdc;

import android.view.View;

final class SecureContainerRefreshClickListener implements View.OnClickListener {
	final SecureContainerActivity activity;
	
	SecureContainerRefreshClickListener(SecureContainerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.finishAll();
	}
}
