package com.renmeno.mdc;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;

import com.renmeno.android.lib.AdminRemovalHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.ManagementServer;

/**
 * The stand-in management server on a free loopback port, and the app pointed at it as a device
 * is provisioned: pincode.txt in the app's data dir names the server.
 */
final class App {
	final ManagementServer server;
	final Application app = RuntimeEnvironment.getApplication();

	App() throws Exception {
		server = ManagementServer.start(0, Files.createTempDirectory("standin").toFile());
		provision("http://127.0.0.1:" + server.getPort() + "/");
	}

	void provision(String line) throws Exception {
		Files.write(new File(new AdminRemovalHandler(app).getDataDir(), "pincode.txt").toPath(),
				line.getBytes(StandardCharsets.UTF_8));
	}

	/** MDService as the system starts it: created, then its start command; its push server is the stand-in too. */
	MDService startService() {
		MDService s = Robolectric.buildService(MDService.class, new Intent(app, MDService.class)).create().startCommand(0, 1).get();
		ReflectionHelpers.setField(s.getManager(), "pushUrl", "http://127.0.0.1:" + server.getPort() + "/");
		return s;
	}

	/** Starts the service and enrols it with a PIN the server knows; waits for the first sync. */
	MDService enrolled() throws Exception {
		write("pins.txt", "4711\n");
		MDService s = startService();
		s.getManager().loginWithPin("4711");
		await(() -> !s.getManager().isBusy() && org.robolectric.Shadows.shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> i.getIntExtra("type", 0) == 10002));
		return s;
	}

	/** The id the server gave the enrolled device. */
	String dei() {
		return new File(server.dataDir, "devices").list()[0];
	}

	/** Sends a command to the device and waits until the device has taken it. */
	void command(String payload) throws Exception {
		String id = server.send(dei(), payload);
		MDService.getInstance().getManager().requestCheck();
		File f = new File(server.device(dei()), "outbox/" + id + ".xml");
		await(() -> !f.exists() && !MDService.getInstance().getManager().isBusy());
	}

	void write(String name, String text) throws Exception {
		File f = new File(server.dataDir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static void await(BooleanSupplier c) throws Exception {
		for (int i = 0; i < 1500 && !c.getAsBoolean(); i++) {
			Thread.sleep(20);
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		if (!c.getAsBoolean()) throw new AssertionError("timed out");
	}

	/** Ends what the service's hub started, then the server; the activities' event bus goes with the test. */
	void close() throws Exception {
		if (MDService.manager != null) {
			com.renmeno.sync.Device.stop(MDService.manager);
		}
		// the screens' tasks (MDActivityLoadTask waits for the service) end before the service goes
		CountDownLatch drained = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		if (!drained.await(30, TimeUnit.SECONDS)) throw new AssertionError("tasks still running");
		server.stop();
		MDService.manager = null;
		MDService.instance = null;
		ReflectionHelpers.setStaticField(de.greenrobot.event.EventBus.class, "defaultInstance", null);
	}
}
