package com.renmeno.policy;

import com.renmeno.clientAPI.ClientApi;
import com.renmeno.clientAPI.ContactStore;
import com.renmeno.clientAPI.MessageBody;
import com.renmeno.clientAPI.MessageSender;
import com.renmeno.error.ApiException;
import com.renmeno.location.AppInfo;
import com.renmeno.location.CellKeyMap;
import com.renmeno.location.ContactList;
import com.renmeno.location.Logger;
import com.renmeno.location.RecordIterator;

import java.util.Enumeration;

/**
 * Per-app dynamic permissions: every app keeps the default policy, which grants all, except the
 * monitored apps, which are granted none.
 */
public final class PolicyManager {
	private MessageSender sender;
	private CellKeyMap monitored = new CellKeyMap(1);
	private boolean defaultSet;

	public PolicyManager(ClientApi api, MessageSender sender) {
		this.sender = sender;
	}

	/**
	 * Replaces the monitored apps: apps no longer listed get their own policy removed, and the
	 * listed apps that are installed get the restricted one.
	 */
	public final synchronized void applyPolicies(ContactList apps, ContactStore provider) {
		CellKeyMap next = new CellKeyMap(apps.size() + 1);
		for (RecordIterator i = apps.iterator(); i.hasNext(); ) {
			AppInfo app = (AppInfo) i.next();
			next.put(app.id, app);
		}
		try {
			if (!defaultSet) {
				sender.setDefaultPolicy(allowAll());
				defaultSet = true;
			}
			for (Enumeration e = monitored.elements(); e.hasMoreElements(); ) {
				AppInfo app = (AppInfo) e.nextElement();
				if (!next.containsKey(app.id)) {
					sender.removePolicy(target(app.id));
				}
			}
			monitored = next;
			AppInfo[] installed = provider.getAll();
			for (int i = 0; installed != null && i < installed.length; i++) {
				applyAppPolicy(installed[i].id);
			}
		} catch (ApiException e) {
			Logger.warning("PolicyManager.applyPolicies", e);
		}
	}

	/**
	 * Called when a package is added; restricts it if it is monitored.
	 */
	public final synchronized void applyAppPolicy(String pkg) {
		if (pkg != null && monitored.containsKey(pkg)) {
			try {
				sender.setPolicy(target(pkg), new MessageBody());
			} catch (ApiException e) {
				Logger.warning("PolicyManager.applyAppPolicy " + pkg, e);
			}
		}
	}

	private static AppInfo target(String pkg) {
		AppInfo app = new AppInfo();
		app.id = pkg;
		app.packageName = pkg;
		return app;
	}

	private static MessageBody allowAll() {
		MessageBody b = new MessageBody();
		b.processes = b.network = b.accounts = b.contacts = b.calendar = b.location = b.messaging = b.phone =
				b.storage = b.camera = b.microphone = b.wifi = b.bluetooth = b.sensors = b.settings = b.reserved =
				b.system = true;
		return b;
	}
}
