// Stand-in for the LG gate helper app's service binder. It keeps the policies, accounts and VPN
// profiles it is given, switches Wi-Fi and Bluetooth as told, and sends the LG MDM result
// broadcasts that the callers wait for. Bind it for the action com.renmeno.gateservice.ICTGateService.
package com.renmeno.gateservice;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GateServiceStub extends Binder implements ICTGateService {
	private final Context context;
	public final Map<String, Boolean> policies = new HashMap<String, Boolean>();
	public final List<CTGateExchangeConfig> accounts = new ArrayList<CTGateExchangeConfig>();
	public final List<CTGateVpnConfig> vpns = new ArrayList<CTGateVpnConfig>();
	public String adminKey;
	public int passwordRequests, sdWipes, wipes;

	public GateServiceStub(Context context) {
		this.context = context;
		attachInterface(this, ICTGateService.class.getName());
	}

	public static ICTGateService asInterface(IBinder binder) {
		return binder == null ? null : (ICTGateService) binder.queryLocalInterface(ICTGateService.class.getName());
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	private boolean policy(String name) {
		Boolean value = policies.get(name);
		return value == null || value;
	}

	public void registerAdmin(String presharedKey) { adminKey = presharedKey; }
	public void forceSetPassword() { passwordRequests++; }
	public void wipeSd() { sdWipes++; }
	public void wipe() { wipes++; }

	public boolean setAppAllowed(String app, boolean allowed) {
		policies.put("app:" + app, allowed);
		return true;
	}

	public boolean isAppAllowed(String app) { return policy("app:" + app); }

	public List<CTGateExchangeConfig> getExchangeAccounts() { return new ArrayList<CTGateExchangeConfig>(accounts); }

	public void addExchangeAccount(CTGateExchangeConfig config) {
		boolean ok = config.emailAddress != null && config.serverAddress != null;
		if (ok) accounts.add(config);
		context.sendBroadcast(new Intent("com.lge.mdm.intent.action.EMAIL_EAS_CONFIG_ERROR").putExtra("ERROR_CODE", ok ? 0 : 1));
	}

	public void deleteExchangeAccount(String emailAddress) {
		for (int i = accounts.size() - 1; i >= 0; i--) {
			if (accounts.get(i).emailAddress.equals(emailAddress)) accounts.remove(i);
		}
	}

	public void addVpnProfile(CTGateVpnConfig config) {
		Intent result = new Intent("com.lge.mdm.intent.action.VPN_CONFIGURATION_RESULT").putExtra("configCommand", "add");
		if (config.server == null) {
			result.putExtra("configResult", "fail").putExtra("failReason", "no server");
		} else {
			vpns.add(config);
			result.putExtra("configResult", "success");
		}
		context.sendBroadcast(result);
	}

	public void deleteVpnProfile(String name) {
		for (int i = vpns.size() - 1; i >= 0; i--) {
			if (name.equals(vpns.get(i).server) || name.equals(vpns.get(i).name)) vpns.remove(i);
		}
	}

	public void setWifi(boolean allowed) {
		policies.put("wifi", allowed);
		if (!allowed) ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
	}

	public void setBluetooth(boolean allowed) {
		policies.put("bluetooth", allowed);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!allowed && adapter != null) adapter.disable();
	}

	public void setFactoryReset(boolean allowed) { policies.put("factoryReset", allowed); }
	public void setSdcard(boolean allowed) { policies.put("sdcard", allowed); }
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
	public void setRoaming(boolean allowed) { policies.put("roaming", allowed); }
	public void setAirplane(boolean allowed) { policies.put("airplane", allowed); }
	public boolean getLocation() { return policy("location"); }
	public boolean getAirplane() { return policy("airplane"); }
}
