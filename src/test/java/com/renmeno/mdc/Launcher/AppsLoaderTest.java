package com.renmeno.mdc.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.renmeno.android.lib.AdminRemovalHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsLoaderTest {

	private static List<String> load() {
		List<String> packages = new ArrayList<>();
		for (AppInfo a : new AppsLoader(RuntimeEnvironment.getApplication(), new HashMap<>()).loadInBackground())
			packages.add(a.getPackageName());
		return packages;
	}

	/** Without the hub only the LAUNCHER_* flags admit apps: system apps by name, mail and this app by package. */
	@Test
	public void launcherFlagsAdmitTheirAppsOnly() {
		HomeScreenTest.install("com.android.dialer", "Dialer", true);
		HomeScreenTest.install("com.other.dialer", "Fake dialer", false);
		HomeScreenTest.install("com.android.mms", "Messaging", true);
		HomeScreenTest.install("com.google.android.gm", "Gmail", false);
		HomeScreenTest.install("com.example.maps", "Maps", false);
		assertEquals(List.of(), load());

		AdminRemovalHandler settings = new AdminRemovalHandler(RuntimeEnvironment.getApplication());
		for (String key : new String[] {"PHONE", "MESSAGE", "EMAIL", "MDM_APPS"})
			settings.put("LAUNCHER_" + key + "_STORAGE", "1");
		assertEquals(List.of(RuntimeEnvironment.getApplication().getPackageName() /* "Device Management" */, "com.android.dialer",
				"com.google.android.gm", "com.android.mms"), load());
	}

	/** Launcher activities of two apps that share a class name keep their own icons in the shared cache. */
	@Test
	public void iconsAreCachedPerApp() {
		HashMap<String, Drawable> cache = new HashMap<>();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		for (String pkg : new String[] {"com.a", "com.b"}) {
			Drawable own = new ColorDrawable(pkg.hashCode());
			ResolveInfo main = new ResolveInfo() {
				public Drawable loadIcon(PackageManager p) {
					return own;
				}
			};
			main.activityInfo = new ActivityInfo();
			main.activityInfo.packageName = pkg;
			main.activityInfo.name = "app.Main";
			main.nonLocalizedLabel = pkg;
			assertSame(own, new AppInfo(pm, main, cache).getIcon());
		}
	}
}
