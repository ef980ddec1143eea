package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * Key-value registry with open and close calls and change listeners.
 */
public interface Registry {
	
	void open();
	
	void close();
	
	void put(String key, String value);
	
	void putWithScope(String key, String value, String scope);
	
	public void add(RegistryListener l);
	
	void select(int i) throws ApiException;
	
	void remove(int i);
	
	void count(int i);
	
	int getInt(String key);
	
}
