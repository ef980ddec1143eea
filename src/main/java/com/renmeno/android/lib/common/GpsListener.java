/*
 * Receives GPS fixes for a LocationFinder, storing each fix in the owner's gpsLocation and waking
 * a thread waiting on the owner's lock when the fix is accurate and recent enough.
 */
package com.renmeno.android.lib.common;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.Date;

final class GpsListener implements LocationListener {
	final LocationFinder owner;

	GpsListener(final LocationFinder owner) {
		this.owner = owner;
	}

	@Override
	public void onLocationChanged(final Location location) {
		// Every fix is stored before the test, even a poor one, because pickBestLocation applies
		// its own freshness and accuracy filter later.
		owner.gpsLocation = location;
		Date now = new Date();
		// accept as soon as GPS is available.
		if (location.getAccuracy() <= 1000 && now.getTime() - location.getTime() < 1 * 60 * 1000) {
			synchronized (owner.lock) {
				// notify must be called while holding the lock's monitor, and it wakes only one
				// waiting thread.
				owner.lock.notify();
			}
		}
	}

	@Override
	public void onProviderDisabled(final String provider) {
		// ignore
	}

	@Override
	public void onProviderEnabled(final String provider) {
		// ignore
	}

	@Override
	public void onStatusChanged(final String provider, final int status,
			Bundle extras) {
		// ignore
	}
}
