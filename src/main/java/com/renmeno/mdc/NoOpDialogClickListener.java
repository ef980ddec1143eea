/*
 * Dialog button handler that deliberately gives the click no effect of its own.
 */
package com.renmeno.mdc;

import android.content.DialogInterface;

final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
	final SecureContainerActivity activity;
	
	NoOpDialogClickListener(SecureContainerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// NOOP
	}
}
