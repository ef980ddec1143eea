package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * Named options; setEnabledFlag is the only method that can throw ApiException.
 */
public interface Options {
	
	void setOption(String key, String filename);
	
	void reset();
	
	void save();
	
	void load();
	
	void setDelay(long timeout);
	
	void apply();
	
	void commit();
	
	void setEnabledFlag(boolean enabled) throws ApiException;
	
	boolean isSet(String n);
	
	void remove(String name);

}
