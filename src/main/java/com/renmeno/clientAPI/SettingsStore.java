package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * load takes a SettingsEntry and returns one; both methods may throw ApiException.
 */
public interface SettingsStore {

	void save(SettingsEntry entry) throws ApiException;
	
	SettingsEntry load(SettingsEntry entry) throws ApiException;
	
}
