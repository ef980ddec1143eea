package com.renmeno.android.lib.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.renmeno.android.CTServiceStub;
import com.renmeno.android.ICTService;
import com.renmeno.sync.AppConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CTServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> calls = new ArrayList<>();

	/** The helper app's side: records each call; runCommand answers with the command's words. */
	private CTServiceStub helper(int version) {
		return new CTServiceStub() {
			public int getVersion() { return version; }
			public void activate() { calls.add("activate"); }
			public void registerPackage(String p) { calls.add("register " + p); }
			public String[] runCommand(String c) { calls.add("run " + c); return c.split(" "); }
			public boolean putSetting(String c, String n, String v) { calls.add(c + " " + n + "=" + v); return true; }
			public boolean installPackage(String a) { calls.add("install " + a); return true; }
			public boolean uninstallPackage(String p) { calls.add("uninstall " + p); return true; }
			public void forceStop(String p) { calls.add("stop " + p); }
			public boolean clearUserData(String p) { calls.add("clear " + p); return true; }
		};
	}

	private void installHelper(int version) {
		ComponentName cn = new ComponentName(CTService.HELPER_PACKAGE, "RemoteControlService");
		Intent intent = new Intent(ICTService.class.getName()).setPackage(CTService.HELPER_PACKAGE);
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
		shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(intent.getAction()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, cn, helper(version));
	}

	@Before
	public void freshSingleton() {
		ReflectionHelpers.setStaticField(CTService.class, "instance", null);
	}

	@Test
	public void bindsTheHelperAndRunsCommandsSettingsAndPackageCallsThroughIt() {
		installHelper(9);
		CTService.init(app, false);
		assertTrue(CTService.getInstance().isConnected());
		shadowOf(Looper.getMainLooper()).idle();

		CTService s = CTService.getInstance();
		assertEquals(List.of("activate", "register " + app.getPackageName()), calls);
		assertTrue(s.supportsAdvancedRemote() && s.supportsV9() && s.supportsForceStop() && s.supportsSettingsWrite());
		assertArrayEquals(new String[] {"logcat", "-t", "100"}, s.runCommand("logcat -t 100"));
		s.putSetting("android.provider.Settings$Global", "adb_enabled", 0);
		assertTrue(s.installPackage("/x.apk") && s.uninstallPackage("a.b") && s.clearUserData("a.b"));
		s.forceStop("a.b");
		assertEquals(List.of("run logcat -t 100", "android.provider.Settings$Global adb_enabled=0", "install /x.apk",
				"uninstall a.b", "clear a.b", "stop a.b"), calls.subList(2, calls.size()));
	}

	@Test
	public void withoutTheHelperNothingIsSupportedAndNothingThrows() {
		CTService.init(app, false);
		CTService s = CTService.getInstance();
		assertFalse(s.isConnected() || s.supportsBasicRemote() || s.supportsAdvancedRemote() || s.supportsV9());
		assertNull(s.runCommand("logcat -t 100"));
		assertFalse(s.putSetting("android.provider.Settings$Secure", "x", 1) || s.installPackage("/x.apk"));
	}

	@Test
	public void anOldHelperIsNotActivatedAndRunsNoCommands() {
		installHelper(2);
		CTService.init(app, false);
		shadowOf(Looper.getMainLooper()).idle();
		CTService s = CTService.getInstance();
		assertEquals(List.of("register " + app.getPackageName()), calls);
		assertTrue(s.supportsBasicRemote());
		assertFalse(s.supportsAdvancedRemote() || s.supportsForceStop() || s.supportsV9());
	}

	/** The install prompt hands 1 (installed), 0 (download failed) or -1 (closed) to the waiter. */
	@Test
	public void installPromptReportsInstalledFailedOrClosed() {
		ConnectionState state = ConnectionState.getInstance();
		AppConfig.getInstance().cancelText = "Cancel";
		Robolectric.buildActivity(CTService.CTServiceActivity.class).setup();
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + CTService.HELPER_PACKAGE)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, state.getResult());

		Robolectric.buildActivity(CTService.CTServiceActivity.class).setup();
		app.sendBroadcast(new Intent("BROADCAST_ACTION_DOWNLOAD_FAILED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, state.getResult());

		CTService.CTServiceActivity prompt = Robolectric.buildActivity(CTService.CTServiceActivity.class).setup().get();
		((AlertDialog) prompt.dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, state.getResult());
		assertTrue(prompt.isFinishing());
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + CTService.HELPER_PACKAGE)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, state.getResult());
	}

	@Test
	public void installPromptWaitsThroughOtherPackagesForTheHelper() {
		ConnectionState.getInstance().setResult(-1);
		CTService.CTServiceActivity prompt = Robolectric.buildActivity(CTService.CTServiceActivity.class).setup().get();
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prompt.isFinishing());
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + CTService.HELPER_PACKAGE)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ConnectionState.getInstance().getResult());
		assertTrue(prompt.isFinishing());
	}
}
