package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * Stores flags by name and reads values back as text or numbers.
 */
public interface ValueStore {
	
	public void setValue(boolean value, String name);
	
	public String getValue(String name) throws ApiException;

	public String getText(String n) throws ApiException;

	public int getNumber(String key) throws ApiException;

}
