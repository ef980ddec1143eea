package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import com.renmeno.location.AppInfo;
import com.renmeno.location.ContactList;

/**
 * Queues or sends messages for AppInfo recipients; setCallback attaches a Notifier, and getPending
 * reports the count still waiting.
 */
public interface MessageSender {
	
	void queue(MessageBody message) throws ApiException;
	
	void sendText(AppInfo info, String message) throws ApiException;
	
	void sendTo(AppInfo info, final MessageBody message) throws ApiException;
	
	public void flush() throws ApiException;
	
	public boolean isSent(AppInfo id);
	
	public void cancel2(AppInfo id) throws ApiException;
	
	public void markRead(AppInfo p);
	
	void sendMessageWithMeta(AppInfo list, ContactList contents, String metaname, String metadata, String dataname);

	void sendMessage(AppInfo list, ContactList contents, String messageKey) throws ApiException;

	void setCallback(Notifier notifier);
	
	int getPending();
	



}
