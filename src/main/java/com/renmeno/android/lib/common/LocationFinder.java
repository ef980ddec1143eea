/*
 * Obtains one location fix. It checks which providers are enabled, starts a LocationLooperThread
 * once, waits on lock until a listener signals a usable fix or the timeout passes, and then
 * chooses between the GPS and network fixes. The listeners write gpsLocation and networkLocation
 * and read gpsEnabled directly, so these package-private fields are shared across threads.
 * stopUpdates detaches both listeners and quits the looper, and leaveOpen lets a caller keep the
 * thread across calls.
 */
package com.renmeno.android.lib.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.renmeno.location.LocationFix;
import com.renmeno.location.Logger;

import java.util.Date;

public final class LocationFinder {
	Location gpsLocation, networkLocation;
	boolean gpsEnabled = false;
	boolean networkEnabled = false;
	private LocationLooperThread looperThread = null;
	LocationManager locationManager;
	/**
	 * This is the monitor used for both the wait in requestLocation and the notify in the two
	 * listeners.
	 */
	Object lock = new Object();
	LocationListener gpsListener = new GpsListener(this);
	LocationListener networkListener = new NetworkListener(this);

	public LocationFinder(Context context) {
		locationManager = (LocationManager) context.getSystemService(
				Context.LOCATION_SERVICE);
	}

	public LocationFix requestLocation(int timeoutMillis, boolean leaveOpen) {
		// If isProviderEnabled throws, the flag keeps its value from the previous call, which
		// starts as false.
		try {
			gpsEnabled = locationManager.isProviderEnabled(
					LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			//ignore
		}

		try {
			networkEnabled = locationManager.isProviderEnabled(
					LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			//ignore
		}

	 	// Neither gps nor network provider is enabled.
		if (!gpsEnabled && !networkEnabled) {
			return null;
		}

		// The thread is started while this thread holds lock, and a listener needs lock to notify,
		// so any notify can happen only after wait has released it and is not lost.
		synchronized (lock) {
			if (looperThread == null) {
				looperThread = new LocationLooperThread(this);
				looperThread.start();
			}
			try {
				// Returns on notify, on timeout, or on a spurious wakeup. A timeout of 0 waits
				// with no limit, and a negative value throws, which is ignored, so the method
				// returns at once.
				lock.wait(timeoutMillis);
			} catch (Exception e) {
				//ignore
			}
		}

		// With leaveOpen, looperThread is kept, so the next call skips starting a thread and waits
		// for the next signal.
		if (!leaveOpen) {
			stopUpdates();
		}

		return pickBestLocation();
	}

	public void stopUpdates() {
		locationManager.removeUpdates(gpsListener);
		locationManager.removeUpdates(networkListener);

		if (looperThread != null) {
			if (looperThread.handler != null) {
				// Quitting the handler's looper ends its message loop. If handler is still null,
				// the thread is only dropped.
				looperThread.handler.getLooper().quit();
			}
			looperThread = null;
		}
	}

	/**
	 * Synchronizes on this rather than lock, so it does not block the listeners' notify.
	 */
	private synchronized LocationFix pickBestLocation() {
		LocationFix location = null;
		Location best = null;

		// Falls back to the last known fix, which then passes through the same freshness filter.
		if (this.gpsLocation == null) {
			this.gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		if (networkLocation == null) {
			networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug("gpsLocation: " + (this.gpsLocation != null ? this.gpsLocation: "null"));
			Logger.debug("networkLocation: " + (networkLocation != null ? networkLocation: "null"));
		}

		// Make sure it's valid. Fixes > 1000m are ignored or > 60 seconds old might be invalid.
		Date now = new Date();

		if (this.gpsLocation != null) {
			// discard fixes > 1000m or 60 seconds old; this may discard valid fixes but higher likelihood of
			// ignoring invalid fixes.
			if (now.getTime() - this.gpsLocation.getTime() > 1 * 60 * 1000
			    || now.getTime() < this.gpsLocation.getTime()
				|| this.gpsLocation.getAccuracy() > 1000) {
				this.gpsLocation = null;
			}
		}

		if (networkLocation != null) {
			// discard fixes > 1000m or 60 seconds old; this may discard valid fixes but higher likelihood of
			// ignoring invalid fixes.
			if (now.getTime() - this.networkLocation.getTime() > 1 * 60 * 1000
					|| now.getTime() < this.networkLocation.getTime()
					|| this.networkLocation.getAccuracy() > 1000) {
				networkLocation = null;
			}
		}

		// prefer the gps fix, fall back to the network fix.
		if (this.gpsLocation != null) {
			best = this.gpsLocation;
			location = new LocationFix();
			location.provider = 3;
		} else if (networkLocation != null) {
			best = networkLocation;
			location = new LocationFix();
			location.provider = 10;
		}

		if (location != null) {
			location.latitude = best.getLatitude();
			location.longitude = best.getLongitude();
			location.altitude = best.getAltitude();
			location.accuracy = best.getAccuracy();
			// Location.getTime is in milliseconds since the epoch, which matches the Date
			// constructor.
			location.timestamp = new Date(best.getTime());
		}

		return location;
	}
}
