package com.renmeno.sync;

import com.renmeno.android.lib.PlatformFactory;
import com.renmeno.android.lib.common.ACTPushNotification;
import com.renmeno.android.lib.common.XmlDocumentParser;
import com.renmeno.clientAPI.Options;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;

import standin.ManagementServer;

/**
 * The stand-in management server on a free loopback port and a hub built as MDService builds it,
 * with the config pointing at that server; the Options record what the hub asks of the host.
 * close() ends what the hubs started (stop) and then the server.
 */
public final class Device implements Options {
	ManagementServer server;
	final PlatformFactory api;
	ServerMessageHandler hub;
	final List<Long> delays = new Vector<>();
	final List<String> shown = new Vector<>();
	final List<ServerMessageHandler> hubs = new Vector<>();
	int commits;

	Device() throws Exception {
		server = ManagementServer.start(0, Files.createTempDirectory("standin").toFile());
		api = new PlatformFactory(RuntimeEnvironment.getApplication(), this);
		// a seeded bcrypt cost: the hub's container would calibrate one, 31 on a fast machine
		api.getCredentials().put("CONTAINER_BCRYPT_ROUNDS_STORAGE", "5");
		hub = newHub();
	}

	ServerMessageHandler newHub() throws Exception {
		return newHub("http://127.0.0.1:" + server.getPort() + "/");
	}

	ServerMessageHandler newHub(String url) throws Exception {
		Document config = XmlDocumentParser.parseStream(new ByteArrayInputStream(("<config><server>" + url
				+ "</server><syncInterval>300000</syncInterval><retryInterval>60000</retryInterval>"
				+ "</config>").getBytes(StandardCharsets.UTF_8)));
		ServerMessageHandler h = new ServerMessageHandler(this, api, config, null, "1.0", "Title", false);
		hubs.add(h);
		return h;
	}

	/** Enrols with a PIN the server knows and waits for the first sync to end (its alarm is armed). */
	String enrol() throws Exception {
		write("pins.txt", "4711\n");
		hub.loginWithPin("4711");
		await(() -> !delays.isEmpty());
		settle();
		return hub.dei;
	}

	/** Queues a command for this device and waits until it is acknowledged. */
	void command(String payload) throws Exception {
		String id = server.send(hub.dei, payload);
		hub.requestCheck();
		File f = new File(server.device(hub.dei), "outbox/" + id + ".xml");
		await(() -> !f.exists());
		settle();
	}

	/** The messages the device posted whose root is that element. */
	List<String> posted(String root) {
		List<String> l = new Vector<>();
		File[] files = new File(server.device(hub.dei), "inbox").listFiles();
		java.util.Arrays.sort(files);
		for (File f : files) {
			String s;
			try {
				s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
			if (s.startsWith("<" + root + ">") || s.startsWith("<" + root + "/>")) l.add(s);
		}
		return l;
	}

	static void install(String pkg, String version) {
		android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
		p.packageName = pkg;
		p.versionName = version;
		p.applicationInfo = new android.content.pm.ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
	}

	void write(String name, String text) throws Exception {
		File f = new File(server.dataDir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	void settle() throws Exception {
		await(() -> !hub.isBusy());
	}

	static void await(BooleanSupplier c) throws Exception {
		for (int i = 0; i < 1500 && !c.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		if (!c.getAsBoolean()) throw new AssertionError("timed out");
	}

	void close() throws Exception {
		stop(hubs.toArray(new ServerMessageHandler[0]));
		server.stop();
	}

	/**
	 * Ends what the hubs run in the background, while their server still answers: waits for the
	 * enrolment, sync and push registration under way, then ends the push links, the blacklist
	 * and browser enforcement and the kiosk's dialog closer (their threads end at their next
	 * check; closing the links and an interrupt cut their waits short).
	 */
	public static void stop(ServerMessageHandler... hubs) throws Exception {
		for (ServerMessageHandler hub : hubs) {
			await(() -> !hub.isBusy() && !running(false, "loginWithPin", "loginWithCredentials", "RegisterPush"));
		}
		for (ServerMessageHandler hub : hubs) {
			ACTPushNotification push = (ACTPushNotification) hub.push;
			ReflectionHelpers.setField(push, "running", false);
			synchronized (push) {
				push.notifyAll();
			}
			synchronized (hub.swPolicy) {
				hub.swPolicy.m_blacklistApps = null;
				hub.swPolicy.m_exclusiveApps = null;
				hub.swPolicy.m_noWifiBlacklist = false;
			}
			hub.api.getValueStore().setValue(false, null);
			if (hub.launcher != null) {
				hub.launcher.setPowerRestricted(false);
			}
		}
		await(() -> !running(true, "PushConnection", "BlackEnforceThread", "Web browser enforcment thread") && Arrays.stream(hubs)
				.allMatch(h -> h.launcher == null || ReflectionHelpers.getField(h.launcher, "closer") == null));
	}

	private static boolean running(boolean end, String... names) {
		boolean found = false;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && Arrays.asList(names).contains(t.getName())) {
				if (end) {
					t.interrupt();
					if (t.getName().equals("PushConnection")) {
						ReflectionHelpers.callInstanceMethod(t, "close");
					}
				}
				found = true;
			}
		}
		return found;
	}

	public void setOption(String title, String msg) {
		shown.add(title + ": " + msg);
	}

	public void commit() {
		commits++;
	}

	public void setDelay(long timeout) {
		delays.add(timeout);
	}

	public void reset() {
	}

	public void save() {
	}

	public void load() {
	}

	public void apply() {
	}

	public void setEnabledFlag(boolean enabled) {
	}

	public boolean isSet(String n) {
		return false;
	}

	public void remove(String name) {
		shown.add(name);
	}
}
