package com.renmeno.android.lib;

import android.net.sip.SipAudioCall;

/** Hands a call's SIP events to the phone, which ignores those of a call no longer its own. */
final class SipCallListener extends SipAudioCall.Listener {
	final SipPhone phone;

	SipCallListener(SipPhone phone) {
		this.phone = phone;
	}

	@Override
	public final void onRingingBack(SipAudioCall call) {
		phone.onRingingBack(call);
	}

	@Override
	public final void onCallEstablished(SipAudioCall call) {
		phone.onEstablished(call);
	}

	@Override
	public final void onCallEnded(SipAudioCall call) {
		phone.onEnded(call);
	}

	@Override
	public final void onCallBusy(SipAudioCall call) {
		phone.onBusy(call);
	}

	@Override
	public final void onError(SipAudioCall call, int errorCode, String errorMessage) {
		phone.onError(call, errorCode, errorMessage);
	}
}
