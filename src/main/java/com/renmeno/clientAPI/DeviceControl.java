package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import com.renmeno.location.AppInfo;

/**
 * Device-level actions such as dialing, locking, wiping and rebooting, plus an app permission
 * check.
 */
public interface DeviceControl {
	void dial(String phoneNo);
	void setVolume(int streamId);
	void shutdown();
	void setEnabled(boolean value);
	void configureNetwork(String ssid, String password, boolean hidden, boolean requirePassword);
	void lock();
	void wipe();
	void reboot() throws ApiException;
	void recipientNotFound(String id);
	void sendNotification(int type, String content, int priority);
	void setBrightness(int level);	
	boolean isAllowed(AppInfo app);	
}
