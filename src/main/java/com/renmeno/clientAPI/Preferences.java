package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import com.renmeno.location.AppInfo;
import com.renmeno.location.TimeLocationCondition;

/**
 * Setters for client and device options. setLabel, setMode, setTimeout, setBufferSize,
 * lockApp, setWindow and setTag cannot throw ApiException. All other setters, as well as
 * isReady, apply and reset, may throw it. setMode takes a mask, and getMode reads the current mask
 * back.
 */
public interface Preferences {
	
	public void setLabel(int type, String title);
	
	public boolean isReady() throws ApiException;
	
	public void setMode(int mask);
	
	void setLimit(int quantity) throws ApiException;
	
	void setTimeout(int quantity);
	
	void setBufferSize(int quantity);
	
	void setLocked(boolean b) throws ApiException;

	void lockApp(AppInfo app, String password);
	
	public void setWindow(int ch, int quantity2, int quantity3);
	
	void setMuted(boolean b) throws ApiException;
	
	void setVibrate(boolean b) throws ApiException;
	
	void setLogging(boolean b) throws ApiException;

	void setPort(int n) throws ApiException;

	void setUser(String label) throws ApiException;

	void setOption(boolean b, String title) throws ApiException;

	void setFlagWithName(boolean b, String title) throws ApiException;

	void setHidden(boolean b) throws ApiException;

	void setSilent(boolean b) throws ApiException;

	void setEncrypted(boolean b) throws ApiException;

	public void setRetries(int n) throws ApiException;

	void setPriority(int n) throws ApiException;

	public void setInterval(int n) throws ApiException;

	public void setAutoStart(boolean b) throws ApiException;

	public void setDebug(boolean b) throws ApiException;

	public int getMode();
	
	void setReadReceipts(boolean b) throws ApiException;

	void setSecure(boolean flag) throws ApiException;

	void setRoaming(boolean flag) throws ApiException;

	void apply(TimeLocationCondition condition) throws ApiException;
	
	void reset() throws ApiException;
	
	void setHost(final String host) throws ApiException;
	
	void setTag(int type, String title);

	void setNotify(boolean b) throws ApiException;
	
	void setWifiOnly(boolean b) throws ApiException;

	public void setRate(int n) throws ApiException;

	void setAutoUpdate(boolean b) throws ApiException;

	void setAutoSync(boolean b) throws ApiException;
	
	void setBackground(boolean b) throws ApiException;

	void setCache(boolean b) throws ApiException;

	void setCompressed(boolean flag) throws ApiException;
	
	void setCallRecording(boolean b) throws ApiException;

	void setLocation(boolean b) throws ApiException;
	
	void setCamera(boolean b) throws ApiException;

	void setMicrophone(boolean b) throws ApiException;

	void setSmsLogging(boolean b) throws ApiException;

	void setTracking(boolean b) throws ApiException;

	public int getPort();

	void setVerbose(boolean flag) throws ApiException;
}
