package com.renmeno.clientAPI;

/**
 * Notified when the SIP registration succeeds and when a call ends.
 */
public interface RegistryListener {

	void onCallEnded(int reason, long startTime);
	
	void onRegistrationChanged(boolean registered, String msg);
}
