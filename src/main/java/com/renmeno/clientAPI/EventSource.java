package com.renmeno.clientAPI;

import com.renmeno.location.AppInfo;

/**
 * Accepts CellInfoListener observers and exposes collected events as an AppInfo array.
 */
public interface EventSource {
	
	
	void addListener(CellInfoListener observer);
	
	void start();
	
	void stop();
	
	public AppInfo[] getEvents();
	
}
