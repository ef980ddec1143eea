package com.renmeno.android.lib.secureROM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A USB device detached or power disconnected: the USB approval dialog, if showing, is cancelled.
 */
final class UsbDisconnectReceiver extends BroadcastReceiver {
	private final ASecureRomSecurity security;

	UsbDisconnectReceiver(ASecureRomSecurity security) {
		this.security = security;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (security.pendingUsbDialog != null) {
			security.pendingUsbDialog.dialog.cancel();
			security.pendingUsbDialog = null;
		}
	}
}
