// Stand-in for the unserved, obfuscated tutorial-overlay library: the builder of an overlay with a
// title, a text and one button, placed under the view it points at.
package com.b.a.a;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.external.storage.cache.DataStore;

public final class y {
	private final Activity activity;
	private com.b.a.a.a.c target;
	private String title, text, button;
	private View.OnClickListener listener;
	private boolean hideOnTouch;

	public y(Activity activity) {
		this.activity = activity;
	}

	public y a(com.b.a.a.a.c target) {
		this.target = target;
		return this;
	}

	public y a(String title) {
		this.title = title;
		return this;
	}

	public y b(String text) {
		this.text = text;
		return this;
	}

	public y c(String button) {
		this.button = button;
		return this;
	}

	public y a(View.OnClickListener listener) {
		this.listener = listener;
		return this;
	}

	/** The overlay also hides on a touch outside its panel. */
	public y b() {
		hideOnTouch = true;
		return this;
	}

	/** Builds the overlay and shows it over the activity's content. */
	public DataStore a() {
		final FrameLayout frame = new FrameLayout(activity);
		frame.setBackgroundColor(0xB0000000);
		final DataStore overlay = new DataStore(frame);
		if (hideOnTouch) {
			frame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					overlay.b();
				}
			});
		}
		LinearLayout panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(24, 24, 24, 24);
		TextView titleView = new TextView(activity);
		titleView.setText(title);
		titleView.setTextColor(0xFFFFFFFF);
		titleView.setTextSize(20);
		panel.addView(titleView);
		TextView textView = new TextView(activity);
		textView.setText(text);
		textView.setTextColor(0xFFFFFFFF);
		panel.addView(textView);
		Button buttonView = new Button(activity);
		buttonView.setText(button);
		buttonView.setOnClickListener(listener);
		panel.addView(buttonView);
		if (target != null) {
			int[] location = new int[2];
			target.view.getLocationInWindow(location);
			panel.setTranslationY(location[1] + target.view.getHeight());
		}
		frame.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(frame,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return overlay;
	}
}
