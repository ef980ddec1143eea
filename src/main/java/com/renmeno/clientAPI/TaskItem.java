package com.renmeno.clientAPI;

import com.renmeno.location.LocationFix;

/**
 * Listener of location updates and condition changes.
 */
public interface TaskItem {

	void attach(LocationFix location);

	void setRecurring(boolean meetsConditions);

}
