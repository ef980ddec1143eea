package com.renmeno.mdc.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import com.renmeno.android.ICTService;
import com.renmeno.android.lib.AdminRemovalHandler;
import com.renmeno.android.lib.DeviceController;
import com.renmeno.android.lib.PlatformFactory;
import com.renmeno.android.lib.common.CTService;
import com.renmeno.location.ContactList;
import com.renmeno.mdc.MDService;
import com.renmeno.sync.ServerMessageHandler;
import com.renmeno.sync.StoredApp;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** An app with one MAIN/LAUNCHER activity, as the package manager lists it. */
	public static void install(String pkg, String label, boolean system) {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** The hub as MDService builds and holds it, allowing the given packages (the policy's recommended apps). */
	public static ServerMessageHandler hub(String... allowed) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MDService service = Robolectric.buildService(MDService.class).create().get();
		DeviceController host = new DeviceController(service, app);
		ServerMessageHandler hub = new ServerMessageHandler(host, new PlatformFactory(app, host), null, null, "1.0",
				"Title", false);
		ContactList apps = new ContactList();
		for (String id : allowed) {
			StoredApp a = new StoredApp(hub.getSWPolicy());
			a.id = id;
			apps.add(a);
		}
		hub.getSWPolicy().setRecommendedList(apps);
		ReflectionHelpers.setStaticField(MDService.class, "manager", hub);
		ReflectionHelpers.setStaticField(MDService.class, "instance", service);
		return hub;
	}

	/** The remote-control helper at the given version (9 and up: no watchdog is needed). */
	static void helper(int version) {
		ReflectionHelpers.setField(CTService.getInstance(), "remoteService", Proxy.newProxyInstance(
				ICTService.class.getClassLoader(), new Class<?>[] {ICTService.class}, (p, m, a) -> null));
		ReflectionHelpers.setField(CTService.getInstance(), "remoteVersionCode", version);
	}

	/** Waits for the grid's loader to deliver, and returns the labels shown. */
	static List<String> shownApps(HomeScreen home) throws Exception {
		AppsGridFragment grid = (AppsGridFragment) home.getSupportFragmentManager().findFragmentByTag("appsGrid");
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (((AppsLoader) (Object) grid.getLoaderManager().getLoader(0)).items != null) break;
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < grid.gridAdapter.getCount(); i++)
			labels.add(((AppInfo) grid.gridAdapter.getItem(i)).getLabel());
		return labels;
	}

	@After
	public void noHub() {
		ReflectionHelpers.setStaticField(MDService.class, "manager", null);
		ReflectionHelpers.setStaticField(MDService.class, "instance", null);
		ReflectionHelpers.setField(CTService.getInstance(), "remoteService", null);
	}

	@Test
	public void showsTheAllowedAppsLaunchesOneReloadsOnChangesOpensSettingsAndKeepsBack() throws Exception {
		install("com.example.maps", "Maps", false);
		install("com.example.games", "Games", false);
		install("com.android.dialer", "Phone", true);
		install("com.android.settings", "Settings", true);
		new AdminRemovalHandler(app).put("LAUNCHER_PHONE_STORAGE", "1");
		hub("com.example.maps");
		helper(9);

		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		assertEquals(MDService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
		assertEquals(List.of("Maps", "Phone"), shownApps(home));

		GridView grid = home.findViewById(android.R.id.list);
		grid.performItemClick(null, 0, 0);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.maps", "com.example.maps.Main"), started.getComponent());
		assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));

		install("com.android.contacts", "Contacts", true);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.android.contacts")));
		assertEquals(List.of("Contacts", "Maps", "Phone"), shownApps(home));

		shadowOf(home).clickMenuItem(1);
		assertEquals("com.android.settings", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
		home.onBackPressed();
		assertFalse(home.isFinishing());
	}

	/** Without helper version 9 the watchdog pulls home over the recents screen and ends with it. */
	@Test
	public void watchdogClosesRecentsUntilTheHomeScreenIsDestroyed() throws Exception {
		ActivityManager.RunningTaskInfo recents = new ActivityManager.RunningTaskInfo();
		recents.topActivity = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(List.of(recents));
		ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
		Thread watchdog = ReflectionHelpers.getField(controller.get(), "windowCloser");
		for (int i = 0; i < 3000 && !closed(); i++)
			Thread.sleep(10);
		assertTrue(closed());
		controller.destroy();
		watchdog.join(30000);
		assertFalse(watchdog.isAlive());
	}

	private boolean closed() {
		for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(i.getAction())) return true;
		return false;
	}
}
