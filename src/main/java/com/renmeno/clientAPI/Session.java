package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * start begins the session; send passes objects and may throw ApiException.
 */
public interface Session {
	
	public void start(); 
	
	public void send(Object sync) throws ApiException;

}
