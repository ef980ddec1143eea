// Stand-in for the unserved audio-route popup library: a popup under the anchor view with one icon
// per route; a tap reports the route's id and closes the popup.
package ui.popup.route;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class AudioRouteMenu {
	private final LinearLayout options;
	private final PopupWindow popup;
	private AudioRouteCallback callback;

	public AudioRouteMenu(Context context) {
		options = new LinearLayout(context);
		options.setBackgroundColor(0xEE333333);
		popup = new PopupWindow(options, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
	}

	public void addOption(final AudioRouteOption option) {
		ImageView icon = new ImageView(options.getContext());
		icon.setImageDrawable(option.icon);
		icon.setOnClickListener(v -> {
			popup.dismiss();
			callback.onRouteSelected(option.id);
		});
		options.addView(icon);
	}

	public void setCallback(AudioRouteCallback callback) {
		this.callback = callback;
	}

	public void show(View anchor) {
		popup.showAsDropDown(anchor);
	}
}
