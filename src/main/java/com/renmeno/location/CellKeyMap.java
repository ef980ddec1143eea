package com.renmeno.location;

import java.util.Hashtable;

/**
 * A Hashtable; update is put.
 */
public class CellKeyMap extends Hashtable {

	public CellKeyMap(int capacity) {
		super(capacity);
	}

	/** The third argument (growth step) is not used. */
	public CellKeyMap(int capacity, double loadFactor, int increment) {
		super(capacity, (float) loadFactor);
	}

	public void update(Object key, Object value) {
		put(key, value);
	}
}
