package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import com.renmeno.location.AppInfo;

/**
 * The device's apps: installed, running and on top; starts and kills them. getRunning is the only
 * method that cannot throw ApiException.
 */
public interface ContactStore {
	
	public AppInfo[] getRunning();
	
	public AppInfo[] getAllWithSignatures() throws ApiException;
	
	public AppInfo[] getAll() throws ApiException;
	
	public AppInfo getTopApp() throws ApiException;
	
	public void startApp(AppInfo item) throws ApiException;
	
	public void killApp(AppInfo item) throws ApiException;
	

}
