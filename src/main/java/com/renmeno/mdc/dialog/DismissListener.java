/*
 * Closes the owning MessageDialog on any click; it is the starting listener for all three text
 * buttons.
 */
package com.renmeno.mdc.dialog;

import android.view.View;

final class DismissListener implements View.OnClickListener {
	final MessageDialog dialog;

	DismissListener(MessageDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		dialog.dialog.dismiss();
	}
}
