// Stand-in for the unserved audio-route popup library: one route of the popup, an id and its icon.
package ui.popup.route;

import android.graphics.drawable.Drawable;

public class AudioRouteOption {
	final int id;
	final Drawable icon;

	public AudioRouteOption(int id, Drawable icon, byte flag) {
		this.id = id;
		this.icon = icon;
	}
}
