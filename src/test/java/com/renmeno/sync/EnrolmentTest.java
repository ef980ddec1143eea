package com.renmeno.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class EnrolmentTest {
	private Device d;

	@Before
	public void setUp() throws Exception {
		d = new Device();
	}

	@After
	public void tearDown() throws Exception {
		d.close();
	}

	private List<Intent> pinMessages() {
		List<Intent> l = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		l.removeIf(i -> !"com.renmeno.mydevice.pincode.message".equals(i.getAction()));
		return l;
	}

	@Test
	public void pinEnrolsAndTheDeviceIdSurvivesARestart() throws Exception {
		assertFalse(d.hub.hasUuid());
		String dei = d.enrol();
		assertTrue(d.server.device(dei).isDirectory());
		List<Intent> m = pinMessages();
		assertEquals(10001, m.get(0).getIntExtra("type", 0));
		assertEquals(10002, m.get(m.size() - 1).getIntExtra("type", 0));
		assertEquals(dei, d.newHub().dei);
	}

	@Test
	public void provisionedLinesPointTheHubAtItsServerAndEnrolIt() throws Exception {
		d.hub = d.newHub("http://127.0.0.1:1/");
		d.write("pins.txt", "4711 http://localhost:" + d.server.getPort() + "/\n");
		d.hub.setRemoteAddress("http://127.0.0.1:" + d.server.getPort());
		d.hub.setRemoteAddress("4711\n");
		Device.await(() -> d.hub.hasUuid());
		assertEquals("http://localhost:" + d.server.getPort() + "/", d.newHub().serverUrl);
	}

	@Test
	public void unknownPinIsReportedAsError() throws Exception {
		d.write("pins.txt", "4711\n");
		d.hub.loginWithPin("1234");
		Device.await(() -> pinMessages().size() == 2);
		assertEquals(10000, pinMessages().get(1).getIntExtra("type", 0));
		assertEquals("unknown PIN or account", pinMessages().get(1).getStringExtra("error"));
		assertFalse(d.hub.hasUuid());
	}
}
