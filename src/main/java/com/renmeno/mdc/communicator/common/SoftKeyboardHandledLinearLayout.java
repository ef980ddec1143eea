package com.renmeno.mdc.communicator.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its listener when its height changes, as it does when the soft keyboard
 * shows or hides.
 */
public class SoftKeyboardHandledLinearLayout extends LinearLayout {
	private UpdateListener keyboardListener;

	public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKeyboardListener(UpdateListener listener) {
		keyboardListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout (old height 0) is no keyboard change.
		if (keyboardListener != null && oldh != 0 && h != oldh) {
			keyboardListener.onUpdate();
		}
	}
}
