/*
 * Handles a dialog's primary button: it runs the wrapped listener when one was given, then
 * dismisses the dialog, so a null listener makes it a plain close.
 */
package com.renmeno.mdc.dialog;

import android.view.View;

final class PrimaryButtonListener implements View.OnClickListener {
	final View.OnClickListener wrappedListener;
	final MessageDialog dialog;

	PrimaryButtonListener(View.OnClickListener wrappedListener, MessageDialog dialog) {
		this.wrappedListener = wrappedListener;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		if (wrappedListener != null) {
			wrappedListener.onClick(view);
		}
		dialog.dialog.dismiss();
	}
}
