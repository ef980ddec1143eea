package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import com.renmeno.location.LocationFix;

/**
 * Listener of location updates and condition changes, with further option setters.
 */
public interface TaskItem {

	void attach(LocationFix location);

	void setRecurring(boolean meetsConditions);

	void setText(String text) throws ApiException;

	void setVisible(boolean b) throws ApiException;

	void setPersistent(boolean b) throws ApiException;

	void setShared(boolean b) throws ApiException;

	void setSynced(boolean b) throws ApiException;

	void setBackup(boolean b) throws ApiException;

	void setLevel(int n) throws ApiException;

	void setOffline(boolean b) throws ApiException;

	void setPaused(boolean b) throws ApiException;

	void setAutoLock(boolean b) throws ApiException;

}
