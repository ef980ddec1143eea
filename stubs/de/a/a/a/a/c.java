// Stand-in for the unserved, obfuscated top-banner library: shows a text banner at the top of an
// activity's content for a few seconds.
package de.a.a.a.a;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class c {
	public static void a(Activity activity, CharSequence text, h style) {
		final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		final TextView banner = new TextView(activity);
		banner.setText(text);
		banner.setTextColor(0xFFFFFFFF);
		banner.setBackgroundColor(style.color);
		banner.setPadding(16, 16, 16, 16);
		content.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		banner.postDelayed(new Runnable() {
			@Override
			public void run() {
				content.removeView(banner);
			}
		}, 3000);
	}
}
