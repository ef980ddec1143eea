package com.renmeno.android.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the SIP network's incoming-call intent of the phone's opened profile. */
final class IncomingCallReceiver extends BroadcastReceiver {
	final SipPhone phone;

	IncomingCallReceiver(SipPhone phone) {
		this.phone = phone;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		phone.takeCall(intent);
	}
}
