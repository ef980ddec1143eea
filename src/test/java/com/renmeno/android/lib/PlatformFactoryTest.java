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
		assertNotSame(p.getProfileManager(), p.getProfileManager());
		assertNotSame(p.getCrypto(), p.getCrypto());
		assertNotSame(p.getStream(), p.getStream());
		assertNotSame(p.getUploader(), p.getUploader());
		assertSame(p.getPreferences(), p.getPreferences());
		assertSame(p.getPasswordPolicy(), p.getDeviceManager());
		assertSame(p.getCredentials(), p.getCredentials());
	}

	@Test
	public void packageLookupsAnswerForMissingPackagesWithoutThrowing() {
		assertEquals(0, PlatformFactory.getSignatureHash(app, "android"));
		assertTrue(PlatformFactory.checkPackage(app, app.getPackageName()));
		assertFalse(PlatformFactory.checkPackage(app, "com.renmeno.safeservice"));
	}
}
