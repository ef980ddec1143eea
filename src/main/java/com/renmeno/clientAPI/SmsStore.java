package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * Sends, updates and deletes SMS by position; getLatest returns an SmsMessage.
 */
public interface SmsStore {

	public void send(String number) throws ApiException;

	public void open();
	
	void close();

	public void update(int position, SmsMessage msg) throws ApiException;
    
    public SmsMessage getLatest();

	void delete(int position) throws ApiException;
	
	public void sync();
	
}
