package com.renmeno.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.renmeno.clientAPI.SettingsEntry;
import com.renmeno.clientAPI.SettingsStore;
import com.renmeno.error.ApiException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiNetworkManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

	private static SettingsEntry entry(String name, String key, int priority) {
		SettingsEntry e = new SettingsEntry();
		e.name = name;
		e.value = key;
		e.priority = priority;
		e.enabled = true;
		return e;
	}

	@Test
	public void addsAWpaNetworkWithWifiOffAndRemovesItById() throws Exception {
		wifi.setWifiEnabled(false);
		SettingsStore store = new PlatformFactory(context, null).getSettingsStore();

		SettingsEntry added = store.load(entry("office", "secret", 3));

		WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"office\"", config.SSID);
		assertEquals("\"secret\"", config.preSharedKey);
		assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertEquals(config.networkId, added.id);
		assertFalse("Wi-Fi is switched back off", wifi.isWifiEnabled());

		store.save(added);
		assertTrue(wifi.getConfiguredNetworks().isEmpty());
	}

	@Test
	public void wepKeyGoesToSlotZeroAndOtherPrioritiesAddAnOpenNetwork() throws Exception {
		wifi.setWifiEnabled(true);
		SettingsStore store = new PlatformFactory(context, null).getSettingsStore();
		store.load(entry("wep", "0123456789", 2));
		store.load(entry("open", "ignored", 1));

		WifiConfiguration wep = wifi.getConfiguredNetworks().get(0);
		WifiConfiguration open = wifi.getConfiguredNetworks().get(1);
		assertEquals("0123456789", wep.wepKeys[0]);
		assertTrue(wep.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertEquals(null, open.preSharedKey);
		assertTrue(open.allowedKeyManagement.isEmpty());
		assertTrue("Wi-Fi that was on stays on", wifi.isWifiEnabled());
	}

	@Test
	public void failedAddThrowsAndStillRestoresWifi() {
		wifi.setWifiEnabled(false);
		shadowOf(wifi).setAddNetworkFailure();
		try {
			new PlatformFactory(context, null).getSettingsStore().load(entry("x", "y", 3));
			fail();
		} catch (ApiException expected) {
		}
		assertFalse(wifi.isWifiEnabled());
	}
}
