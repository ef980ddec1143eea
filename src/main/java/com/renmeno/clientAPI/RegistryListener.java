package com.renmeno.clientAPI;

/**
 * Notified when a long setting or a flag value changes.
 */
public interface RegistryListener {

	void onLongChanged(int setting, long value);
	
	void onFlagChanged(boolean value, String msg);
}
