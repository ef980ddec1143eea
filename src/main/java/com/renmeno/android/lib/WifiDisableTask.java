package com.renmeno.android.lib;

import android.widget.Toast;

/**
 * Tells the user, on the main thread, the message that goes with Wi-Fi being switched off.
 */
final class WifiDisableTask implements Runnable {
	private final ASecurity owner;
	private final String message;

	WifiDisableTask(ASecurity owner, String message) {
		this.owner = owner;
		this.message = message;
	}

	@Override
	public void run() {
		if (message != null && message.length() > 0) {
			Toast.makeText(owner.context, message, Toast.LENGTH_LONG).show();
		}
	}
}
