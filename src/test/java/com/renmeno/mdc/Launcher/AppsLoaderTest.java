package com.renmeno.mdc.Launcher;

import static org.junit.Assert.assertEquals;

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
}
