package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * The app's key/value store and its file area: put and get values by key, open a file there.
 */
public interface Credentials {

	String getPath(String name);
	
	void put(String key, String value) throws ApiException;
	
	public String get(String key) throws ApiException;
	
	public String getBasePath();

	public Stream open(String name, String mode) throws ApiException;

	public String getToken();

}
