package com.renmeno.mdc;

import android.view.View;

/**
 * Click listener for clear button in an autocomplete text field.
 * 
 */
final class ClearTextClickListener implements View.OnClickListener {

	final ClearableAutocompleteEditText textField;

	/**
	 * Constructor for a text field clear button click handler.
	 * 
	 * @param text
	 *            ClearableAutocompleteEditText containing the button.
	 */
	ClearTextClickListener(ClearableAutocompleteEditText text) {
		textField = text;
	}

	/**
	 * Worker method to handle a clear button click by resetting the content of
	 * the text field.
	 */
	@Override
	public final void onClick(View v) {
		// If ClearButtonTextWatcher is attached to this input, the empty text makes it hide the
		// clear button.
		textField.input.setText("");
	}
}
