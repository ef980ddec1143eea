package com.renmeno.android.lib.common;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.Date;

/**
 * Every network fix is stored, but the waiter is woken only when GPS was reported disabled;
 * otherwise the caller waits for a GPS fix or the timeout and uses this fix as fallback.
 */
final class NetworkListener implements LocationListener {
	final LocationFinder owner;

	NetworkListener(final LocationFinder owner) {
		this.owner = owner;
	}

	@Override
	public void onLocationChanged(final Location location) {
		owner.networkLocation = location;
		Date now = new Date();
		// accept a network (WIFI or Cell) fix only when GPS is not enabled
		if (!owner.gpsEnabled) { // give GPS a chance to fix it...
			// Same 1000 m and 60 s test that pickBestLocation applies.
			if (location.getAccuracy() <= 1000 && now.getTime() - location.getTime() < 1 * 60 * 1000) {
				synchronized (owner.lock) {
					owner.lock.notify();
				}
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
