// Stand-in for the PDF engine's global init and tear-down (a commercial SDK, not available); the
// stand-in engine keeps no global state.
package com.radaee.pdf;

import android.content.Context;

public final class Global {
	public static void a(Context ctx) {
	}

	public static void a() {
	}
}
