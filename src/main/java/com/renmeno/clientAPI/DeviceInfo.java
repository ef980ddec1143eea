package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import com.renmeno.location.ScreenSize;
import com.renmeno.location.Sensor;
import java.util.Date;

/**
 * Read-only device facts and status. Methods that declare ApiException may fail while reading the
 * value; the others declare no checked exception, so callers need not catch anything for them.
 * getNetwork returns the cells as a CellInfoSet, and addObserver registers a Callback2.
 */
public interface DeviceInfo {
	
	String getUserAgent();
	
	String getVersion() throws ApiException;
	
	int getDensity() throws ApiException;
	
	String getLocale() throws ApiException;
	
	String getBrand() throws ApiException;
	
	int getMcc() throws ApiException;
	
	String getTimeZone() throws ApiException;
	
	String getDisplayName() throws ApiException;
	
	int getMnc() throws ApiException;
	
	int getSignalLevel();
	
	int getSignalDbm() throws ApiException;
	
	boolean isDataEnabled();
	
	public CellInfoSet getNetwork();
	
	public String getUptime() throws ApiException;
	
	public boolean isCharging() throws ApiException;
	
	public long getBuildTime() throws ApiException;
	
	public int getCellId() throws ApiException;
	
	public int getLac() throws ApiException;
	
	public Sensor[] getSensors();
	
	public String getImei();

	public String getSerial();
	
	public String getModel();
	
	public int getSdkVersion();
	
	public void addObserver(Callback2 callback);
	
	String getProductName();
	
	String getKernel();
	
	String getOsVersion();
	
	Date getBootTime();
	
	String getHostname();
	
	boolean isWifiConnected();

	boolean isBluetoothOn();

	boolean isGpsOn();

	boolean isNfcOn();

	int getCoreCount();

	String getManufacturer();

	boolean isEmulator();

	boolean isRoaming();

	int getSlotCount();

	int getSimCount();

	int getHeight();

	int getWidth();

	int getOrientation();

	int[] getCellIds();

	boolean isSimReady();

	ScreenSize getScreenSizeDp();

	ScreenSize getScreenSize();

	boolean isRooted();

	long getLastBoot();

	String getCarrier();

	String getRadioVersion() throws ApiException;

	String getFingerprint();

	public long[] getTimestamps();
	
}
