package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import com.renmeno.clientAPI.ItemEntry;

/**
 * List of ItemEntry objects; only addItem, removeItem, removeByName and size can throw
 * ApiException.
 */
public interface ItemList {
	
	void clear();
	
	ItemEntry findItem(final String searchName);
	
	ItemEntry addItem(ItemEntry item) throws ApiException;
	
	ItemEntry removeItem(ItemEntry item) throws ApiException;
	
	void removeByName(final String name) throws ApiException;
	
	void reverse();
	
	void sort();
	
	void addCallback(Callback callback);
	
	ItemEntry first();
	
	ItemEntry last();
	
	void refresh();
	
	public int size() throws ApiException;
	

}
