package com.renmeno.mdc;

import android.view.View;

/**
 * Click listener for a button in a secure file view.
 * 
 */
final class ErrorDialogListener implements View.OnClickListener {

	final SecureFileView fileView;

	/**
	 * Constructor for a button click handler.
	 * 
	 * @param view
	 *            SecureFileView containing the button.
	 */
	ErrorDialogListener(SecureFileView view) {
		fileView = view;
	}

	/**
	 * Worker method to handle a click event for a button.
	 */
	@Override
	public final void onClick(View v) {
		// Any button wired to this listener closes the view with its transition.
		fileView.finishWithTransition();
	}
}
