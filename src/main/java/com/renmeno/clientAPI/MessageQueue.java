package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import com.renmeno.location.ContactList;

/**
 * Queue of ContactList messages; only dequeue can throw ApiException.
 */
public interface MessageQueue {

	void enqueue(ContactList message);
	
	void dequeue(String filename) throws ApiException;
	
	public boolean isEmpty();
	
	void push(ContactList message);
	
	void pop(ContactList args);
	
	public void peek(ContactList tokens);

	public void clear();

}
