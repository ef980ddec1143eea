package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * Backs up, updates, finds and restores Profile objects.
 */
public interface BackupManager {

	void backup(Profile profile);	
	
	void update(Profile src, String id, String value);
	
	void restore(Profile src) throws ApiException;
	
	Profile find(Profile src) throws ApiException;
	
	int count();
}
