package com.renmeno.mdc.communicator.common;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A count shown on the top right corner of another view. The target is moved into a frame that
 * takes its place in its parent, and the badge is laid over it; it starts hidden.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, View target) {
		super(context);
		setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) target.getParent();
		FrameLayout frame = new FrameLayout(context);
		int index = parent.indexOfChild(target);
		parent.removeView(target);
		parent.addView(frame, index, target.getLayoutParams());
		frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	/** White bold text on a red rounded background. */
	public void applyBadgeStyle() {
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xFFD32F2F);
		background.setCornerRadius(dip(10));
		setBackground(background);
		setTextColor(0xFFFFFFFF);
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(Gravity.CENTER);
		setPadding(dip(6), 0, dip(6), 0);
	}

	/** Distance in dp of the badge from the target's top and right edges. */
	public void setBadgeMargin(int margin) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.topMargin = dip(margin);
		params.rightMargin = dip(margin);
		setLayoutParams(params);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private int dip(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
}
