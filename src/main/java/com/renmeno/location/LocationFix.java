package com.renmeno.location;

import java.util.Date;

/**
 * A position fix. provider tells where it came from (3 GPS, 10 network, 6 cell lookup).
 */
public class LocationFix {
	public double latitude, longitude, altitude, accuracy;
	public Date timestamp;
	public int provider;
}
