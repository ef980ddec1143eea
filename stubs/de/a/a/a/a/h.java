// Stand-in for the unserved, obfuscated top-banner library: the banner style (only the style the app uses).
package de.a.a.a.a;

public final class h {
	public static final h c = new h(0xFF2E7D32);

	final int color;

	h(int color) {
		this.color = color;
	}
}
