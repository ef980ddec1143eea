// Stand-in for the PDF engine's global init and tear-down (a commercial SDK, not available).
package com.radaee.pdf;

import android.content.Context;

public final class Global {
	private static Context context;

	public static void a(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static void a() {
		context = null;
	}
}
