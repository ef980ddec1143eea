package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import com.renmeno.location.AppInfo;
import com.renmeno.location.ContactList;

/**
 * Installs, uninstalls and stops apps and sets their permission policies; setCallback attaches a
 * Notifier, and getCapabilities reports what the device allows as bits.
 */
public interface MessageSender {
	
	void setDefaultPolicy(MessageBody message) throws ApiException;
	
	void uninstall(AppInfo info, String message) throws ApiException;
	
	void setPolicy(AppInfo info, final MessageBody message) throws ApiException;
	
	public void uninstallSelf() throws ApiException;
	
	public boolean clearUserData(AppInfo id);
	
	public void removePolicy(AppInfo id) throws ApiException;
	
	public void release(AppInfo p);
	
	void install(AppInfo app, ContactList urls, String sha1, String text, String path);

	void install(AppInfo app, ContactList urls, String text) throws ApiException;

	void setCallback(Notifier notifier);
	
	int getCapabilities();
	



}
