package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import com.renmeno.location.AppInfo;

/**
 * Holds AppInfo entries; getRecent is the only method that cannot throw ApiException.
 */
public interface ContactStore {
	
	public AppInfo[] getRecent();
	
	public AppInfo[] getFavorites() throws ApiException;
	
	public AppInfo[] getAll() throws ApiException;
	
	public AppInfo getPrimary() throws ApiException;
	
	public void add(AppInfo item) throws ApiException;
	
	public void remove(AppInfo item) throws ApiException;
	

}
