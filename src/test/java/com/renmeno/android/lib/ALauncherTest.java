package com.renmeno.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ALauncherTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** As PackageReplacedReceiver: this app is the home app, so its home screen is started. */
	@Test
	public void findsThisAppAsHomeAndStartsItsHomeScreen() {
		assertEquals(app.getPackageName(), ALauncher.getHomePackageName(app));
		ALauncher.startHomeScreen(app);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
		assertEquals("com.renmeno.mdc.Launcher.HomeScreen",
				app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
	}

	@Test
	public void closesSystemDialogsWhileThePowerMenuIsRestricted() throws Exception {
		ALauncher launcher = new ALauncher(app);
		launcher.setPowerRestricted(true);
		Thread closer = ReflectionHelpers.getField(launcher, "closer");
		for (int i = 0; i < 3000 && shadowOf(app).getBroadcastIntents().isEmpty(); i++)
			Thread.sleep(10);
		assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app).getBroadcastIntents().get(0).getAction());
		launcher.setPowerRestricted(false);
		closer.join(30000);
		assertNull(ReflectionHelpers.getField(launcher, "closer"));
	}
}
