package com.renmeno.mdc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Autocomplete field with a clear button beside it; the button shows while the field holds text
 * (ClearButtonTextWatcher) and empties it on a click (ClearTextClickListener).
 */
public class ClearableAutocompleteEditText extends LinearLayout {
	final AutoCompleteTextView input;
	final View clearButton;

	public ClearableAutocompleteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		input = new AutoCompleteTextView(context);
		input.setSingleLine(true);
		ImageButton button = new ImageButton(context);
		button.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		clearButton = button;
		clearButton.setVisibility(View.INVISIBLE);
		addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(clearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		input.addTextChangedListener(new ClearButtonTextWatcher(this));
		clearButton.setOnClickListener(new ClearTextClickListener(this));
	}
}
