package com.renmeno.contacts;

import com.renmeno.android.lib.AMessagingObserver;
import com.renmeno.android.lib.InvitationEvent;
import com.renmeno.android.lib.PlatformFactory;
import com.renmeno.android.lib.common.HttpClient;
import com.renmeno.location.ContactList;
import com.renmeno.location.XmlWriter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;
import standin.ContactsServer;
import standin.FilesServer;

/**
 * The stand-in server on a free loopback port, and this device's (D1) messaging store, container
 * facade and contact manager built as the hub builds them over PlatformFactory's services. Events
 * the app would get are collected.
 */
public final class Hub {
	public final HttpServer http;
	public final ContactsServer server;
	public final File folder;
	public final String base;
	public final PlatformFactory api;
	public final MessagingStore store;
	public final ContainerFacade facade;
	public final ContactManager contacts;
	public final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

	public Hub() throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server = new ContactsServer(http);
		server.addDevice("D1", "Alice", "alice@example.org");
		folder = Files.createTempDirectory("site").toFile();
		File accounts = new File(folder.getParentFile(), folder.getName() + "-users.txt");
		Files.write(accounts.toPath(), "user secret\n".getBytes());
		new FilesServer(http, folder, accounts);
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		api = new PlatformFactory(RuntimeEnvironment.getApplication(), null);
		api.getCredentials().put("CONTAINER_BCRYPT_ROUNDS_STORAGE", "5");
		store = new MessagingStore(api, api.getCredentials());
		facade = newFacade();
		contacts = new ContactManager(api, store, api.getDeviceControl());
		facade.initialize(base, "D1");
		contacts.init(base, "D1");
		EventBus.getDefault().register(this);
	}

	/** A facade over the same stored settings, as after a restart. */
	public ContainerFacade newFacade() {
		return new ContainerFacade(api, api.getCredentials(), api.getFormatter(), api.getPreferences2(),
				api.getDeviceControl(), api.getContactStore(), store);
	}

	public void onEvent(AMessagingObserver.MessagingEvent e) {
		events.add(e);
	}

	public void onEvent(InvitationEvent e) {
		events.add(e);
	}

	/** The next messaging event of that type within 20 s, skipping other events. */
	public AMessagingObserver.MessagingEvent next(com.renmeno.android.lib.MessagingEvent type) throws Exception {
		return (AMessagingObserver.MessagingEvent) await(type);
	}

	/** Waits up to 20 s for that invitation event, skipping other events. */
	public void next(InvitationEvent event) throws Exception {
		await(event);
	}

	private Object await(Object kind) throws Exception {
		for (Object e; (e = events.poll(20, TimeUnit.SECONDS)) != null;) {
			if (e == kind || e instanceof AMessagingObserver.MessagingEvent && ((AMessagingObserver.MessagingEvent) e).type == kind) {
				return e;
			}
		}
		throw new AssertionError("no " + kind);
	}

	/** Stops the transport thread (and wipes the store, as the app's lock does); waits for it to end. */
	public void close() {
		Thread transport = ReflectionHelpers.getField(ReflectionHelpers.getField(facade, "messaging"), "transportThread");
		facade.lock();
		if (transport != null) {
			synchronized (transport) {
				transport.notifyAll();
			}
			try {
				transport.join(30000);
			} catch (InterruptedException e) {
			}
			if (transport.isAlive()) throw new AssertionError("transport thread still running");
		}
		EventBus.getDefault().unregister(this);
		http.stop(0);
	}

	/** Posts to the stand-in as another device would. */
	public String post(String path, XmlWriter body) throws Exception {
		return new HttpClient().requestToString(base + path, body);
	}

	/** An address book of one contact, as addContacts takes it. */
	public static ContactList contact(String dei, String name) {
		ContactList list = new ContactList();
		Address a = new Address();
		a.dei = dei;
		a.displayName = name;
		a.email = name + "@example.org";
		list.add(a);
		return list;
	}

	/** Code of the ContainerException the call throws, or -2 when it throws none. */
	public static int code(Call call) throws Exception {
		try {
			call.run();
			return -2;
		} catch (ContainerException e) {
			return e.getErrorCode();
		}
	}

	public interface Call {
		void run() throws Exception;
	}
}
