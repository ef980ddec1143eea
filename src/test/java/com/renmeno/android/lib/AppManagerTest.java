package com.renmeno.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.renmeno.clientAPI.ContactStore;
import com.renmeno.error.ApiException;
import com.renmeno.location.AppInfo;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
	private final Application context = RuntimeEnvironment.getApplication();

	private void install(String pkg, String version, boolean system, String... permissions) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		info.requestedPermissions = permissions;
		info.requestedPermissionsFlags = new int[permissions.length];
		java.util.Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	/** That package's process in front, as the system lists it. */
	public static void foreground(String pkg) throws Exception {
		RunningAppProcessInfo p = new RunningAppProcessInfo(pkg, 42, new String[] {pkg});
		p.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		RunningAppProcessInfo.class.getDeclaredField("processState").setInt(p, 2);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(p));
	}

	private static AppInfo find(AppInfo[] apps, String id) {
		for (AppInfo a : apps) if (id.equals(a.id)) return a;
		return null;
	}

	@Test
	public void listsAppsByIdAndReportsTheForegroundAppAsSyncReadsThem() throws Exception {
		install("com.example.notes", "1.2", false, "android.permission.READ_CONTACTS");
		install("com.example.settings", "9", true);
		foreground("com.example.notes");
		ContactStore apps = new PlatformFactory(context, null).getContactStore();

		AppInfo notes = find(apps.getAll(), "com.example.notes");
		assertEquals("notes", notes.label);
		assertEquals("1.2", notes.version);
		assertFalse(notes.isSystemApp());
		assertTrue(find(apps.getAll(), "com.example.settings").isSystemApp());
		assertTrue("the client itself is never wiped or unwanted", find(apps.getAll(), context.getPackageName()).isProtected());

		AppInfo top = apps.getTopApp();
		assertEquals("com.example.notes", top.id);
		assertEquals("notes", top.label);
		assertEquals(-1, top.flags.indexOf('S'));
		assertFalse(top.isExcluded());
	}

	@Test
	public void launchesByComponentOrLaunchIntentAndKillsGoingHomeFirst() throws Exception {
		install("com.example.notes", "1", false);
		foreground("com.example.notes");
		ContactStore apps = new PlatformFactory(context, null).getContactStore();
		AppInfo app = new AppInfo();
		app.packageName = "com.example.notes";
		app.activityName = "com.example.notes.Main";

		apps.startApp(app);
		Intent started = shadowOf(context).getNextStartedActivity();
		assertEquals("com.example.notes.Main", started.getComponent().getClassName());

		apps.killApp(app);
		assertTrue(shadowOf(context).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		app.activityName = null;
		try {
			apps.startApp(app);
			throw new AssertionError("no launch intent, no start");
		} catch (ApiException expected) {
		}
	}

	@Test
	public void anAppWithItsOwnApplicationClassStartsAtItsLauncherActivity() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.notes";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.name = "com.example.notes.NotesApp";
		shadowOf(context.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName("com.example.notes", "com.example.notes.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
		ContactStore apps = new PlatformFactory(context, null).getContactStore();

		apps.startApp(find(apps.getAll(), "com.example.notes"));
		assertEquals(main, shadowOf(context).getNextStartedActivity().getComponent());
	}

	@Test
	public void foregroundAppNeedsATopProcessAndVersionMatchFollowsTheInstalledName() throws Exception {
		ContactStore apps = new PlatformFactory(context, null).getContactStore();
		try {
			apps.getTopApp();
			throw new AssertionError();
		} catch (ApiException expected) {
		}

		install("com.example.notes", "2.0", false);
		com.renmeno.android.lib.common.AppManager manager = (com.renmeno.android.lib.common.AppManager) apps;
		AppInfo wanted = new AppInfo();
		wanted.packageName = "com.example.notes";
		wanted.version = "2.0";
		assertTrue(manager.isVersionMatch(wanted, true));
		wanted.version = "2.1";
		assertFalse(manager.isVersionMatch(wanted, true));
		assertTrue(manager.isVersionMatch(wanted, false));
		wanted.packageName = "com.example.missing";
		assertFalse(manager.isVersionMatch(wanted, false));
	}
}
