package com.renmeno.android.lib.common;

import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs the looper on which the owner's listeners receive fixes from the enabled providers, until
 * the owner quits it.
 */
final class LocationLooperThread extends Thread {
	final LocationFinder owner;
	volatile Handler handler;

	LocationLooperThread(LocationFinder owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new Handler();
		if (owner.gpsEnabled) {
			owner.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, owner.gpsListener);
		}
		if (owner.networkEnabled) {
			owner.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, owner.networkListener);
		}
		Looper.loop();
	}
}
