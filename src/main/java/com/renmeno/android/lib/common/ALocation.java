package com.renmeno.android.lib.common;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.renmeno.clientAPI.TaskItem;
import com.renmeno.location.LocationFix;

/**
 * Geofences for the listener: entering or leaving an area added with addProximityAlert calls
 * setRecurring(entering); getLocation looks up the current fix.
 */
public final class ALocation extends BroadcastReceiver {
	private final Context context;
	private final LocationManager locationManager;
	private TaskItem listener;
	private boolean registered;

	public ALocation(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setListener(TaskItem listener) {
		this.listener = listener;
	}

	private PendingIntent alertIntent(String action) {
		return PendingIntent.getBroadcast(context, 0, new Intent(action).setPackage(context.getPackageName()),
				PendingIntent.FLAG_MUTABLE);
	}

	public synchronized void addProximityAlert(double latitude, double longitude, int radius, String action) {
		if (!registered) {
			context.registerReceiver(this, new IntentFilter(action));
			registered = true;
		}
		locationManager.addProximityAlert(latitude, longitude, radius, -1, alertIntent(action));
	}

	public synchronized void removeProximityAlert(String action) {
		locationManager.removeProximityAlert(alertIntent(action));
		if (registered) {
			context.unregisterReceiver(this);
			registered = false;
		}
	}

	/** The current fix, or null when none comes within 20 s. */
	public LocationFix getLocation() {
		LocationFix fix = new LocationFinder(context).requestLocation(20000, false);
		if (fix != null && listener != null) listener.attach(fix);
		return fix;
	}

	@Override
	public void onReceive(Context c, Intent intent) {
		if (listener != null) {
			listener.setRecurring(intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
		}
	}
}
