/*
 * Adds and removes Wi-Fi network configurations through WifiManager. load builds a configuration
 * from a SettingsEntry, switching Wi-Fi on for the duration if it was off, adds and saves it,
 * optionally enables it, and writes the new network id back into the entry. save removes the
 * network whose id the entry carries.
 */
package com.renmeno.android.lib;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.renmeno.clientAPI.SettingsEntry;
import com.renmeno.clientAPI.SettingsStore;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;

public final class WifiNetworkManager implements SettingsStore {
	private Context context;
	private WifiManager wifiManager;

	public WifiNetworkManager(Context context) {
		this.context = context;
		wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
	}

	@Override
	public final void save(SettingsEntry network) throws ApiException {
		// An id the manager does not remove, such as an unknown one, raises ApiException.
		if (!wifiManager.removeNetwork(network.id)) throw new ApiException("invalid wifi ID");
	}

	@Override
	public final SettingsEntry load(SettingsEntry network) throws ApiException {
		boolean before = wifiManager.isWifiEnabled();
		try {
			if (!before) {
				wifiManager.setWifiEnabled(true);
				// Waits at most 5 × 500 ms = 2.5 s for the radio to come up and carries on even if
				// it is still off.
				for (int retry = 5; retry > 0 && !wifiManager.isWifiEnabled(); retry--)
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					} 
			}
	
			WifiConfiguration config = new WifiConfiguration();
			// The SSID is wrapped in double quotes so the name is taken as plain text.
			config.SSID = ("\"" + network.name + "\"");
			config.hiddenSSID = network.hidden;
	
			// priority selects the security setup: 3 fills a pre-shared key, 2 puts the key in the
			// first WEP slot, and any other value leaves the key settings at their defaults.
			switch (network.priority) {
			case 3:
				config.allowedAuthAlgorithms.set(0);
				config.allowedProtocols.set(1);
				config.allowedProtocols.set(0);
				config.allowedKeyManagement.set(1);
				config.allowedPairwiseCiphers.set(2);
				config.allowedPairwiseCiphers.set(1);
				config.allowedGroupCiphers.set(0);
				config.allowedGroupCiphers.set(1);
				config.allowedGroupCiphers.set(3);
				config.allowedGroupCiphers.set(2);
				// The quotes mark the key as a text passphrase.
				config.preSharedKey = String.format("\"%s\"", network.value);
				break;
			case 2:
				config.allowedKeyManagement.set(0);
				config.wepKeys[0] = network.value;
				config.wepTxKeyIndex = 0;
			}
	
			int id = wifiManager.addNetwork(config);
			// addNetwork returns -1 when the configuration is rejected.
			if (id == -1) {
				Logger.warning("failed to add wifi. Wifi state " + wifiManager.isWifiEnabled());
				throw new ApiException("failed to add wifi");
			}
			wifiManager.saveConfiguration();
	
			if (network.enabled) wifiManager.enableNetwork(id, true);
			// The id is written back so a later save can remove this network.
			network.id = id;
		} finally {
			// Runs even after a failure, returning the radio to off when it started off.
			if (!before) wifiManager.setWifiEnabled(false);
		}
		return network;
	}
}
