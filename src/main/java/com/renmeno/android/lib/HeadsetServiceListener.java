/*
 * Receives the HEADSET profile proxy requested by BluetoothScoReceiver and publishes it into the
 * receiver's headset and headsetReady fields. When the service goes away it clears both and
 * switches the owner back to speakerphone. Callbacks for other profiles are ignored.
 */
package com.renmeno.android.lib;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

final class HeadsetServiceListener implements BluetoothProfile.ServiceListener  {
	final BluetoothScoReceiver receiver;
	
	HeadsetServiceListener(BluetoothScoReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void onServiceConnected(int profile, BluetoothProfile proxy) {
		if (profile == BluetoothProfile.HEADSET) {
			receiver.headset = (BluetoothHeadset) proxy;
			receiver.headsetReady = true;
		}
	}

	@Override
	public final void onServiceDisconnected(int profile) {
		if (profile == BluetoothProfile.HEADSET) {
			receiver.headset = null;
			receiver.headsetReady = false;
			receiver.owner.setSpeakerphone(true);
		}
	}
}
