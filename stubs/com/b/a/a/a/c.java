// Stand-in for the unserved, obfuscated tutorial-overlay library: the target the overlay points at.
package com.b.a.a.a;

import android.view.View;

public final class c {
	public final View view;

	public c(View view) {
		this.view = view;
	}
}
