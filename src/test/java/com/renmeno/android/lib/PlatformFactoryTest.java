package com.renmeno.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the other areas rest on when they take services from PlatformFactory. */
@RunWith(RobolectricTestRunner.class)
public class PlatformFactoryTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void statefulServicesAreNewPerCallTheOthersShared() {
		PlatformFactory p = new PlatformFactory(app, null);
		assertNotSame(p.getProfiles(), p.getProfiles());
		assertNotSame(p.getRegistryListener(), p.getRegistryListener());
		assertNotSame(p.getTimeSource(), p.getTimeSource());
		assertNotSame(p.getPreferences(), p.getPreferences());
		assertSame(p.getNotifier(), p.getNotifier());
		assertSame(p.getPasswordPolicy(), p.getDeviceManager());
		assertSame(p.getSession(), p.getSession());
	}

	@Test
	public void packageLookupsAnswerForMissingPackagesWithoutThrowing() {
		assertEquals(0, PlatformFactory.getSignatureHash(app, "android"));
		assertTrue(PlatformFactory.checkPackage(app, app.getPackageName()));
		assertFalse(PlatformFactory.checkPackage(app, "com.renmeno.safeservice"));
	}
}
