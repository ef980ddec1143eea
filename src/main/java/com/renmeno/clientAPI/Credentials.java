package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * Stores and returns user credentials, and login opens a Stream.
 */
public interface Credentials {

	String encrypt(String value);
	
	void setCredentials(String user, String password) throws ApiException;
	
	public String getPassword(String user) throws ApiException;
	
	public String getUsername();

	public Stream login(String url, String user) throws ApiException;

	public String getToken();

}
