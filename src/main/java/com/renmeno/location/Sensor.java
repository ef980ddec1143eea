package com.renmeno.location;

/**
 * One sensor reading.
 */
public class Sensor {
	public String name, value, unit;
}
