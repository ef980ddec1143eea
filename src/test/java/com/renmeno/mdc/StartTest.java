package com.renmeno.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the start chain. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private App a;

	@Before
	public void setUp() throws Exception {
		a = new App();
	}

	@After
	public void tearDown() throws Exception {
		a.close();
	}

	@Test
	public void serviceStartCreatesTheHubWhichAsksForThePinThenTheHelperInstallAndForeground() throws Exception {
		MDService s = a.startService();
		assertNotNull(s.getManager());
		assertNotNull(MDService.getEnterpriseManager());
		Intent install = shadowOf(a.app).getNextStartedActivity();
		assertEquals(CTServiceInstallActivity.class.getName(), install.getComponent().getClassName());
		assertTrue(install.getStringExtra("BROADCAST_FILE_PATH").endsWith("ctservice.apk"));
		// started before it (the shadow hands out the latest first): the hub's enrolment page
		assertEquals(PinCodeActivity.class.getName(), shadowOf(a.app).getNextStartedActivity().getComponent().getClassName());
		Intent extra = shadowOf(a.app).getNextStartedService();
		assertEquals(MDService.MDExtraService.class.getName(), extra.getComponent().getClassName());
		MDService.MDExtraService fg = Robolectric.buildService(MDService.MDExtraService.class, extra).create().startCommand(0, 1).get();
		assertNotNull(shadowOf(s).getLastForegroundNotification());
		assertTrue(shadowOf(fg).isStoppedBySelf());
		assertTrue(new File(a.app.getFilesDir(), "ctmydevicelog.txt").length() > 0);
	}

	@Test
	public void splashOpensTheMainScreenOnceTheServiceIsUp() throws Exception {
		a.startService();
		shadowOf(a.app).clearNextStartedActivities();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		App.await(splash::isFinishing);
		assertEquals(MDActivity.class.getName(), shadowOf(a.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anUpdateOfTheAppStartsTheServiceAgain() {
		new PackageReplacedReceiver().onReceive(a.app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertEquals(MDService.class.getName(), shadowOf(a.app).getNextStartedService().getComponent().getClassName());
	}
}
