package com.renmeno.android.lib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.renmeno.android.lib.AdminRemovalHandler;
import com.renmeno.android.lib.PlatformFactory;
import com.renmeno.clientAPI.StatusSink;
import com.renmeno.error.ApiException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
public class ACTPushNotificationTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final List<String> events = new CopyOnWriteArrayList<>();
	private HttpServer http;
	private PushServer server;
	private ACTPushNotification push;

	private final StatusSink sink = new StatusSink() {
		public void showMessage(String id) { events.add("message " + id); }
		public void showError(String id) { events.add("error " + id); }
		public void showMessageWithFlag(String id, boolean finished) { events.add("registered " + finished); }
		public void setBusy(boolean flag) { events.add("unregistered " + flag); }
	};

	@Before
	public void setUp() throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server = new PushServer(http);
		http.start();
		push = newClient();
	}

	@After
	public void tearDown() throws Exception {
		push.running = false;
		if (push.connection != null) push.connection.close();
		synchronized (push) {
			push.notifyAll();
		}
		server.close();
		http.stop(0);
	}

	private ACTPushNotification newClient() {
		ACTPushNotification p = (ACTPushNotification) new PlatformFactory(context, null).getTaskRunner();
		p.serverUrl = "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
		p.authToken = "token";
		p.setListener(sink);
		return p;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	private void fire(String action) {
		context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registersKeepsTheLinkAliveDeliversPushesAndUnregisters() throws Exception {
		push.setStatus("device-1");
		await(() -> push.getProgress() == 2);
		assertTrue(server.isRegistered("device-1"));
		assertEquals("registered true", events.get(0));
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

		await(() -> server.push("device-1", "sync now"));
		await(() -> events.contains("message sync now"));

		fire("TIME_ALERT");
		await(() -> push.lastPingTime != null && push.pendingPings == 0);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		await(() -> !lock.isHeld());

		push.run();
		await(() -> events.contains("unregistered true"));
		assertFalse(server.isRegistered("device-1"));
		await(() -> push.getProgress() != 2);
		assertEquals(null, new AdminRemovalHandler(context).getString(ACTPushNotification.ID_STORAGE));
	}

	@Test
	public void storedRegistrationIsReusedAndUnregisteringNeedsOne() throws Exception {
		try {
			push.run();
			fail();
		} catch (ApiException expected) {
		}
		push.setStatus("device-2");
		await(() -> push.getProgress() == 2);
		push.running = false;
		push.connection.close();

		ACTPushNotification again = newClient();
		again.setStatus("device-2");
		await(() -> again.getProgress() == 2);
		assertEquals(push.registrationId, again.registrationId);
		assertEquals(1, events.stream().filter(e -> e.startsWith("registered")).count());
		push = again;
	}

	@Test
	public void threeAnsweredPingsDoubleTheIntervalAndUnansweredOnesDropTheLink() throws Exception {
		push.setStatus("device-3");
		await(() -> push.getProgress() == 2);
		for (int i = 0; i < 3; i++) {
			new PingThread(push).run();
			await(() -> push.pendingPings == 0);
		}
		assertEquals(120000, push.pingInterval);

		push.pendingPings = 3;
		new PingThread(push).run();
		assertEquals(60000, push.pingInterval);
		await(() -> push.pendingPings == 0 && push.getProgress() == 2);
	}
}
