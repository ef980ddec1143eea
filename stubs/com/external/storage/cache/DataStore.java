// Stand-in for the unserved tutorial-overlay library: the overlay shown over an activity.
package com.external.storage.cache;

import android.view.View;
import android.view.ViewGroup;

public class DataStore {
	private final View overlay;

	public DataStore(View overlay) {
		this.overlay = overlay;
	}

	/** Hides the overlay. */
	public void b() {
		ViewGroup parent = (ViewGroup) overlay.getParent();
		if (parent != null) {
			parent.removeView(overlay);
		}
	}
}
