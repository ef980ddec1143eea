package com.renmeno.android.lib;

import android.bluetooth.BluetoothAdapter;

/**
 * Switches Bluetooth on or off off the caller's thread.
 */
final class BluetoothKillThread extends Thread {
	private final boolean turnOn;

	BluetoothKillThread(ASecurity owner, String name, boolean turnOn) {
		super(name);
		this.turnOn = turnOn;
	}

	@Override
	public void run() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (turnOn) adapter.enable();
		else adapter.disable();
	}
}
