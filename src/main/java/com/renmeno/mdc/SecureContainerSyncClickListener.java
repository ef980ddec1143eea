/*
 * Resets the container first, then asks the activity to reload so the new listing comes from the
 * reset state.
 */
package com.renmeno.mdc;

import android.view.View;

final class SecureContainerSyncClickListener implements View.OnClickListener {
	final SecureContainerActivity activity;
	
	SecureContainerSyncClickListener(SecureContainerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		this.activity.getContainer().reset();
		this.activity.requestReload();
	}
}
