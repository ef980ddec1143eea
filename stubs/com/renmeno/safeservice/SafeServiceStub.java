// Stand-in for the Samsung safe helper app's service binder. It keeps the policies, e-mail accounts
// and VPN profiles it is given, records installs, wipes and encryption, and switches Wi-Fi and
// Bluetooth as told. Bind it for the action com.renmeno.safeservice.ICTSafeService.
package com.renmeno.safeservice;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SafeServiceStub extends Binder implements SafeService {
	private final Context context;
	public final Map<String, Boolean> policies = new HashMap<String, Boolean>();
	public final List<CTSafeEmailConfig> accounts = new ArrayList<CTSafeEmailConfig>();
	public final List<String> vpns = new ArrayList<String>();
	public final List<String> installed = new ArrayList<String>();
	public String adminName;
	public boolean encrypted;
	public int sdWipes, wipes;
	private long nextId = 1;

	public SafeServiceStub(Context context) {
		this.context = context;
		attachInterface(this, SafeService.class.getName());
	}

	public static SafeService asInterface(IBinder binder) {
		return binder == null ? null : (SafeService) binder.queryLocalInterface(SafeService.class.getName());
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	public void registerAdmin(String appName) { adminName = appName; }

	public boolean installApplication(String apkPath, boolean onSdCard) {
		installed.add(apkPath);
		return true;
	}

	public boolean uninstallApplication(String packageName) { return installed.remove(packageName); }

	public boolean setDiskEncryption(boolean encrypt) {
		encrypted = encrypt;
		return true;
	}

	public void encryptDisk() { encrypted = true; }
	public void wipeSdCard() { sdWipes++; }
	public void wipeDevice() { wipes++; }

	public void setWifi(boolean allowed) {
		policies.put("wifi", allowed);
		if (!allowed) ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
	}

	public void setBluetooth(boolean allowed) {
		policies.put("bluetooth", allowed);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!allowed && adapter != null) adapter.disable();
	}

	public void setCamera(boolean allowed) { policies.put("camera", allowed); }
	public void setFactoryReset(boolean allowed) { policies.put("factoryReset", allowed); }
	public void setSdCard(boolean allowed) { policies.put("sdCard", allowed); }
	public void setSettings(boolean allowed) { policies.put("settings", allowed); }
	public void setNonMarketApps(boolean allowed) { policies.put("nonMarketApps", allowed); }
	public void setGooglePlay(boolean allowed) { policies.put("googlePlay", allowed); }
	public void setTethering(boolean allowed) { policies.put("tethering", allowed); }
	public void setCellularData(boolean allowed) { policies.put("cellularData", allowed); }
	public void setUsbDebug(boolean allowed) { policies.put("usbDebug", allowed); }
	public void setUsbMassStorage(boolean allowed) { policies.put("usbMassStorage", allowed); }
	public void setUsbMediaAccess(boolean allowed) { policies.put("usbMediaAccess", allowed); }
	public void setLocation(boolean allowed) { policies.put("location", allowed); }
	public void setWebBrowser(boolean allowed) { policies.put("webBrowser", allowed); }
	public void setYoutube(boolean allowed) { policies.put("youtube", allowed); }

	public boolean getLocation() {
		Boolean value = policies.get("location");
		return value == null || value;
	}

	public void setEmailForward(String account, boolean allowed) { policies.put("emailForward:" + account, allowed); }

	public CTSafeEmailConfig[] getEmailAccounts() { return accounts.toArray(new CTSafeEmailConfig[0]); }

	public long addEmailAccount(CTSafeEmailConfig config) {
		config.id = nextId++;
		accounts.add(config);
		return config.id;
	}

	public void deleteEmailAccount(long id) {
		for (int i = accounts.size() - 1; i >= 0; i--) {
			if (accounts.get(i).id == id) accounts.remove(i);
		}
	}

	public String addVpnProfile(String host, String user, String displayName, String s1, String s2, String s3,
			boolean b, String s4, String s5) {
		return addBasicVpnProfile(host, user, b, s1, s2);
	}

	public String addBasicVpnProfile(String host, String user, boolean secure, String s1, String s2) {
		if (host == null) return null;
		vpns.add(host);
		return host;
	}

	public void deleteVpnProfile(String title) { vpns.remove(title); }
}
