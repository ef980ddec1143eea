package com.renmeno.android.lib;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * While a call is active the in-call volume is held at the owner's callState; it is put back when
 * the call ends.
 */
final class PhoneStateHandler extends PhoneStateListener {
	private final ASecurity owner;
	private int savedVolume = -1;

	PhoneStateHandler(ASecurity owner) {
		this.owner = owner;
	}

	@Override
	public void onCallStateChanged(int state, String number) {
		AudioManager audio = (AudioManager) owner.context.getSystemService(Context.AUDIO_SERVICE);
		if (state != TelephonyManager.CALL_STATE_IDLE && owner.callState != 0) {
			if (savedVolume < 0) savedVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, owner.callState, 0);
		} else if (state == TelephonyManager.CALL_STATE_IDLE && savedVolume >= 0) {
			audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0);
			savedVolume = -1;
		}
	}
}
