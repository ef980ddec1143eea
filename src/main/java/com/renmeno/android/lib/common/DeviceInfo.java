package com.renmeno.android.lib.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;

import com.renmeno.clientAPI.Callback2;
import com.renmeno.clientAPI.CellInfoSet;
import com.renmeno.error.ApiException;
import com.renmeno.location.ScreenSize;
import com.renmeno.location.Sensor;

import java.io.File;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device facts. getMcc, getMnc, getLac and getCellId identify the serving cell. With listen set,
 * signal strengths are followed for getSignalLevel and getSignalDbm.
 */
public class DeviceInfo implements com.renmeno.clientAPI.DeviceInfo {
	protected final Context context;
	protected final TelephonyManager telephonyManager;
	private volatile SignalStrength signal;

	public DeviceInfo(Context context, boolean listen) {
		this.context = context;
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (listen) {
			try {
				telephonyManager.listen(new PhoneStateListener() {
					@Override
					public void onSignalStrengthsChanged(SignalStrength s) {
						signal = s;
					}
				}, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			} catch (Exception e) {
			}
		}
	}

	/** "wifi", "mobile" or "none" for the active network. */
	public String getNetworkType() throws ApiException {
		NetworkInfo info = activeNetwork();
		if (info == null || !info.isConnected()) return "none";
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	public String describeNetworkType(int type) {
		switch (type) {
		case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
		case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
		case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
		case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
		case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
		case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
		case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
		case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
		case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
		case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
		case TelephonyManager.NETWORK_TYPE_IDEN: return "IDEN";
		case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
		case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
		case TelephonyManager.NETWORK_TYPE_EHRPD: return "EHRPD";
		case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPAP";
		case TelephonyManager.NETWORK_TYPE_NR: return "NR";
		default: return "UNKNOWN";
		}
	}

	/** Mobile data is connected. */
	public boolean isPrimaryChannelReady() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/** Wi-Fi is connected. */
	public boolean isSecondaryChannelReady() {
		return isWifiConnected();
	}

	private NetworkInfo activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	private int operatorPart(int start, int end) {
		String op = telephonyManager.getNetworkOperator();
		try {
			return Integer.parseInt(op.substring(start, end < 0 ? op.length() : end));
		} catch (Exception e) {
			return -1;
		}
	}

	private GsmCellLocation cell() {
		try {
			return (GsmCellLocation) telephonyManager.getCellLocation();
		} catch (Exception e) {
			return null;
		}
	}

	private DisplayMetrics metrics() {
		return context.getResources().getDisplayMetrics();
	}

	@Override
	public String getUserAgent() {
		return System.getProperty("http.agent");
	}

	@Override
	public String getVersion() throws ApiException {
		return Build.VERSION.INCREMENTAL;
	}

	@Override
	public int getDensity() throws ApiException {
		return metrics().densityDpi;
	}

	@Override
	public String getLocale() throws ApiException {
		return Locale.getDefault().getLanguage();
	}

	@Override
	public String getBrand() throws ApiException {
		return Build.BRAND;
	}

	@Override
	public int getMcc() throws ApiException {
		return operatorPart(0, 3);
	}

	@Override
	public String getTimeZone() throws ApiException {
		return TimeZone.getDefault().getID();
	}

	@Override
	public String getDisplayName() throws ApiException {
		return Build.DISPLAY;
	}

	@Override
	public int getMnc() throws ApiException {
		return operatorPart(3, -1);
	}

	@Override
	public int getSignalLevel() {
		SignalStrength s = signal;
		return s == null ? 0 : s.getLevel() * 25;
	}

	@Override
	public int getSignalDbm() throws ApiException {
		SignalStrength s = signal;
		if (s == null) return 0;
		List<CellSignalStrength> list = s.getCellSignalStrengths();
		return list.isEmpty() ? 0 : list.get(0).getDbm();
	}

	@Override
	public boolean isDataEnabled() {
		try {
			return telephonyManager.isDataEnabled();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public CellInfoSet getNetwork() {
		return null; // CellInfoSet has no members to fill
	}

	@Override
	public String getUptime() throws ApiException {
		return String.valueOf(SystemClock.elapsedRealtime() / 1000);
	}

	@Override
	public boolean isCharging() throws ApiException {
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
	}

	@Override
	public long getBuildTime() throws ApiException {
		return Build.TIME;
	}

	@Override
	public int getCellId() throws ApiException {
		GsmCellLocation cell = cell();
		return cell == null ? -1 : cell.getCid();
	}

	@Override
	public int getLac() throws ApiException {
		GsmCellLocation cell = cell();
		return cell == null ? -1 : cell.getLac();
	}

	@Override
	public Sensor[] getSensors() {
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		List<android.hardware.Sensor> list = sm.getSensorList(android.hardware.Sensor.TYPE_ALL);
		Sensor[] sensors = new Sensor[list.size()];
		for (int i = 0; i < sensors.length; i++) {
			sensors[i] = new Sensor();
			sensors[i].name = list.get(i).getName();
			sensors[i].value = String.valueOf(list.get(i).getMaximumRange());
			sensors[i].unit = list.get(i).getVendor();
		}
		return sensors;
	}

	@Override
	public String getImei() {
		try {
			return telephonyManager.getImei();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getSerial() {
		return Build.SERIAL;
	}

	@Override
	public String getModel() {
		return Build.MODEL;
	}

	@Override
	public int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	@Override
	public void addObserver(Callback2 callback) {
		// Callback2 has no members to call
	}

	@Override
	public String getProductName() {
		return Build.PRODUCT;
	}

	@Override
	public String getKernel() {
		return System.getProperty("os.version");
	}

	@Override
	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	@Override
	public Date getBootTime() {
		return new Date(getLastBoot());
	}

	@Override
	public String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean isWifiConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	@Override
	public boolean isBluetoothOn() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	@Override
	public boolean isGpsOn() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public boolean isNfcOn() {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
		return adapter != null && adapter.isEnabled();
	}

	@Override
	public int getCoreCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	@Override
	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

	@Override
	public boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("sdk");
	}

	@Override
	public boolean isRoaming() {
		return telephonyManager.isNetworkRoaming();
	}

	@Override
	public int getSlotCount() {
		return telephonyManager.getPhoneCount();
	}

	@Override
	public int getSimCount() {
		return isSimReady() ? 1 : 0;
	}

	@Override
	public int getHeight() {
		return metrics().heightPixels;
	}

	@Override
	public int getWidth() {
		return metrics().widthPixels;
	}

	@Override
	public int getOrientation() {
		return context.getResources().getConfiguration().orientation;
	}

	@Override
	public int[] getCellIds() {
		GsmCellLocation cell = cell();
		return new int[] { operatorPart(0, 3), operatorPart(3, -1), cell == null ? -1 : cell.getLac(), cell == null ? -1 : cell.getCid() };
	}

	@Override
	public boolean isSimReady() {
		return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/** Screen size in dp. */
	@Override
	public ScreenSize getScreenSizeDp() {
		DisplayMetrics m = metrics();
		return new ScreenSize((int) (m.widthPixels / m.density), (int) (m.heightPixels / m.density));
	}

	/** Screen size in pixels. */
	@Override
	public ScreenSize getScreenSize() {
		return new ScreenSize(getWidth(), getHeight());
	}

	@Override
	public boolean isRooted() {
		for (String dir : new String[] { "/system/bin/", "/system/xbin/", "/sbin/" }) {
			if (new File(dir + "su").exists()) return true;
		}
		return false;
	}

	@Override
	public long getLastBoot() {
		return System.currentTimeMillis() - SystemClock.elapsedRealtime();
	}

	@Override
	public String getCarrier() {
		return telephonyManager.getNetworkOperatorName();
	}

	@Override
	public String getRadioVersion() throws ApiException {
		return Build.getRadioVersion();
	}

	@Override
	public String getFingerprint() {
		return Build.FINGERPRINT;
	}

	@Override
	public long[] getTimestamps() {
		return new long[] { getLastBoot(), Build.TIME };
	}
}
