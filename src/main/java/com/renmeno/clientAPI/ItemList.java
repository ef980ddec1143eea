package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import com.renmeno.location.Contact;

/**
 * List of Contact objects; only addItem, removeItem, removeByName and size can throw
 * ApiException.
 */
public interface ItemList {
	
	void clear();
	
	Contact findItem(final String searchName);
	
	Contact addItem(Contact item) throws ApiException;
	
	Contact removeItem(Contact item) throws ApiException;
	
	void removeByName(final String name) throws ApiException;
	
	void reverse();
	
	void sort();
	
	void addCallback(Callback callback);
	
	Contact first();
	
	Contact last();
	
	void refresh();
	
	public int size() throws ApiException;
	

}
