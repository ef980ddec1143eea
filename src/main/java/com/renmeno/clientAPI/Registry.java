package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * The SIP phone: its account and registration, ringing, the end of a call, sounds and notifications.
 */
public interface Registry {
	
	void open();
	
	void close();
	
	void notifyMissedCall(String title, String message);
	
	void setAccount(String user, String password, String domain);
	
	public void setListener(RegistryListener l);
	
	void endCall(int reason) throws ApiException;
	
	void playSound(int event);
	
	void cancelNotification(int id);
	
	int ring(String remoteNumber);
	
}
