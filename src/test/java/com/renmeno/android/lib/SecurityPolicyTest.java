package com.renmeno.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.CommunitakeManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.renmeno.android.CTServiceStub;
import com.renmeno.android.lib.LG.MDLgSecurity;
import com.renmeno.android.lib.SAFE.MDSamsungSecurity;
import com.renmeno.android.lib.common.CTService;
import com.renmeno.android.lib.secureROM.ASecureRomSecurity;
import com.renmeno.clientAPI.Preferences;
import com.renmeno.gateservice.GateServiceStub;
import com.renmeno.location.TimeLocationCondition;
import com.renmeno.safeservice.SafeServiceStub;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** Job 1: the device security policy, as the hub gets it from PlatformFactory.getPreferences(). */
@RunWith(RobolectricTestRunner.class)
public class SecurityPolicyTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
	private PlatformFactory platform;
	private ASecurity security;

	/** The remote-control helper writes the settings it is asked to. */
	@Before
	public void setUp() {
		ReflectionHelpers.setField(CTService.getInstance(), "remoteService", new CTServiceStub() {
			public int getVersion() { return 9; }
			public void activate() {}
			public void registerPackage(String p) {}
			public String[] runCommand(String c) { return null; }
			public boolean putSetting(String c, String n, String v) { return Settings.Global.putString(app.getContentResolver(), n, v); }
			public boolean installPackage(String a) { return false; }
			public boolean uninstallPackage(String p) { return false; }
			public void forceStop(String p) {}
			public boolean clearUserData(String p) { return false; }
		});
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		platform = new PlatformFactory(app, null);
		shadowOf(dpm).setActiveAdmin(platform.getAdminComponent());
		security = (ASecurity) platform.getPreferences();
		security.checkIntervalMillis = 10;
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setField(CTService.getInstance(), "remoteService", null);
	}

	private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(10);
	}

	/** A condition on the weekdays given as names, all day long. */
	private TimeLocationCondition window(String days) throws Exception {
		StringBuilder xml = new StringBuilder("<c><by_time/><start_time>2000-01-01T00:00:00</start_time>"
				+ "<end_time>2000-01-01T23:59:00</end_time>");
		for (String d : days.split(" ")) xml.append("<weekday>").append(d).append("</weekday>");
		TimeLocationCondition c = new TimeLocationCondition();
		c.parseXml(platform.getXmlParser().parseString(xml.append("</c>").toString()), platform.getXmlParser(),
				platform.getFormatter());
		return c;
	}

	@Test
	public void locksWifiBluetoothCameraAdbAndAirplaneMode() throws Exception {
		wifi.setWifiEnabled(true);
		BluetoothAdapter.getDefaultAdapter().enable();
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		Preferences p = platform.getPreferences();

		p.setLabel(0, null);
		p.setTag(0, null);
		p.setFlagWithName(false, null);
		p.setVibrate(false);
		p.setTracking(false);

		assertFalse(wifi.isWifiEnabled());
		await(() -> !BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(dpm.getCameraDisabled(platform.getAdminComponent()));
		assertEquals("0", Settings.Global.getString(app.getContentResolver(), Settings.Global.ADB_ENABLED));
		assertEquals("0", Settings.Global.getString(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
		p.setVibrate(true);
	}

	@Test
	public void theMonitorPutsBackAdbUntilThePolicyIsLifted() throws Exception {
		security.setVibrate(false);
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
		await(() -> "0".equals(Settings.Global.getString(app.getContentResolver(), Settings.Global.ADB_ENABLED)));
		assertEquals("0", Settings.Global.getString(app.getContentResolver(), Settings.Global.ADB_ENABLED));

		security.setVibrate(true);
		Thread.sleep(50);
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
		Thread.sleep(50);
		assertEquals("1", Settings.Global.getString(app.getContentResolver(), Settings.Global.ADB_ENABLED));
	}

	@Test
	public void timeWindowHoldsThePolicyBackUntilItsAlarmFindsTheWindowOpen() throws Exception {
		String[] names = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		StringBuilder others = new StringBuilder();
		for (int i = 0; i < 7; i++) if (i != today) others.append(names[i]).append(' ');
		wifi.setWifiEnabled(true);
		security.setLabel(0, null);
		wifi.setWifiEnabled(true);

		TimeLocationCondition condition = window(others.toString().trim());
		security.apply(condition);
		assertTrue(wifi.isWifiEnabled());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(0, at.get(Calendar.HOUR_OF_DAY));

		condition.timeRange.weekdayMask = window(names[today]).timeRange.weekdayMask;
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(wifi.isWifiEnabled());
		at.setTimeInMillis(alarms.getNextScheduledAlarm().triggerAtTime);
		assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void aWindowStartEarlierThisHourIsScheduledForTomorrow() throws Exception {
		String[] names = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
		Calendar now = Calendar.getInstance();
		TimeLocationCondition tomorrowOnly = window(names[now.get(Calendar.DAY_OF_WEEK) % 7]);
		tomorrowOnly.timeRange.start.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
		security.apply(tomorrowOnly);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertTrue(alarms.getNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());
	}

	@Test
	public void withoutAPasswordPolicyTheCameraFlagIsNoCrash() throws Exception {
		new ASecurity(app, null, null).setFlagWithName(false, null);
	}

	@Test
	public void geofenceAppliesThePolicyOnlyInsideTheArea() throws Exception {
		TimeLocationCondition area = new TimeLocationCondition();
		area.parseXml(platform.getXmlParser().parseString("<c><by_location/><latitude>52.5</latitude>"
				+ "<longitude>13.4</longitude><radius_meter>500</radius_meter></c>"), platform.getXmlParser(), null);
		security.apply(area);
		security.setLabel(0, null);

		app.sendBroadcast(new Intent("SECURITY_PROXIMITY_ALERT").putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
		shadowOf(Looper.getMainLooper()).idle();
		wifi.setWifiEnabled(true);
		security.setLabel(0, null);
		assertTrue(wifi.isWifiEnabled());

		app.sendBroadcast(new Intent("SECURITY_PROXIMITY_ALERT").putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void wipeAndLockGoThroughTheDeviceAdmin() throws Exception {
		Preferences p = platform.getPreferences();
		p.setUser("1234");
		assertEquals("1234", shadowOf(dpm).getLastSetPassword());
		p.reset();
		assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
	}

	@Test
	public void onTheSecureRomTheRomServiceTakesTheRadioPolicies() throws Exception {
		CommunitakeManager rom = new CommunitakeManager(2);
		shadowOf(app).setSystemService("renmeno", rom);
		Preferences p = new PlatformFactory(app, null).getPreferences();
		assertTrue(p instanceof ASecureRomSecurity);

		p.setLabel(0, null);
		p.setHost("4321");
		assertEquals(Boolean.FALSE, rom.settings.get("wifi"));
		assertEquals("4321", rom.getGlobalPassword());
	}

	private PlatformFactory vendorPlatform(String manufacturer, String pkg, String action, android.os.IBinder helper) {
		ShadowBuild.setManufacturer(manufacturer);
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(pkg), new ComponentName(pkg, "Helper"), helper);
		PlatformFactory p = new PlatformFactory(app, null);
		shadowOf(Looper.getMainLooper()).idle();
		return p;
	}

	@Test
	public void onSamsungAndLgTheHelperAppsTakeThePolicies() throws Exception {
		SafeServiceStub safe = new SafeServiceStub(app);
		PlatformFactory samsung = vendorPlatform("samsung", "com.renmeno.safeservice", "com.renmeno.safeservice.ICTSafeService", safe);
		assertTrue(samsung.getPreferences() instanceof MDSamsungSecurity && samsung.isVpnSupported());
		samsung.getPreferences().setFlagWithName(false, null);
		assertEquals(Boolean.FALSE, safe.policies.get("camera"));

		GateServiceStub gate = new GateServiceStub(app);
		PlatformFactory lg = vendorPlatform("LGE", "com.renmeno.gateservice", "com.renmeno.gateservice.ICTGateService", gate);
		assertTrue(lg.getPreferences() instanceof MDLgSecurity);
		wifi.setWifiEnabled(true);
		lg.getPreferences().setLabel(0, null);
		lg.getPreferences().setTracking(false);
		assertFalse(wifi.isWifiEnabled());
		assertEquals(Boolean.FALSE, gate.policies.get("airplane"));
	}

	@Test
	public void aSafeHelperThatCannotBeBoundLeavesWifiToThePlatformInsteadOfWaiting() throws Exception {
		shadowOf(app).declareActionUnbindable("com.renmeno.safeservice.ICTSafeService");
		Preferences p = vendorPlatform("samsung", "com.renmeno.safeservice", "com.renmeno.safeservice.ICTSafeService", null).getPreferences();
		wifi.setWifiEnabled(true);
		Thread call = new Thread(() -> p.setLabel(0, null));
		call.start();
		call.join(10000);
		boolean waiting = call.isAlive();
		call.interrupt();
		assertFalse(waiting || wifi.isWifiEnabled());
	}
}
