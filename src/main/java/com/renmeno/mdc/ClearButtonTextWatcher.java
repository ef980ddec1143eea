package com.renmeno.mdc;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Text watcher to make a clear button visible only when there is text in the
 * editable field.
 * 
 */
final class ClearButtonTextWatcher implements TextWatcher {

	final ClearableAutocompleteEditText textField;

	/**
	 * Constructor for a clear button visibility listener.
	 * 
	 * @param text
	 *            ClearableAutocompleteEditText containing the button and input
	 *            field.
	 */
	ClearButtonTextWatcher(ClearableAutocompleteEditText text) {
		textField = text;
	}

	/**
	 * Worker method for handling changes to the input in a text field, making
	 * the clear button visible or not depending on presence of text.
	 */
	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
		// INVISIBLE rather than GONE keeps the button's space reserved, so the field does not
		// change width as text appears and disappears.
		if (s.length() > 0) {
			textField.clearButton.setVisibility(View.VISIBLE);
		} else {
			textField.clearButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Unused message handler.
	 */
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Unused message handler.
	 */
	@Override
	public final void afterTextChanged(Editable s) {
	}
}
