/*
 * Runs one contact check: it records and persists the check time, saves the contact store when
 * syncing with the address book changed entries, and queues a contacts diff message for any new
 * contacts. ServerMessageHandler.threadDone runs afterwards even when an Exception ended the pass.
 */
package com.renmeno.sync;

import com.renmeno.location.ContactList;
import com.renmeno.location.Logger;

final class ContactsCheckThread extends Thread {
	final ServerMessageHandler owner;

	ContactsCheckThread(ServerMessageHandler handler) {
		owner = handler;
	}

	@Override
	public final void run() {
		// Runs under the contact store's monitor, so syncs do not overlap with other holders of
		// it.
		synchronized (owner.contactStore) {
			try {
				// The time is stored before syncing, so a pass that fails still counts as a check.
				owner.contactsLastCheckTime = System.currentTimeMillis();
				owner.preferences.put("CONTACTS_LAST_CHECK_STORAGE",
						String.valueOf(owner.contactsLastCheckTime));

				if (owner.contactStore.syncWithAddressBook().size() > 0) {
					owner.contactStore.saveToFile(true);
				}

				ContactList updates = owner.contactStore.getNewContacts();

				if (updates.size() > 0) {
					owner.eventQueue.enqueue(ServerMessageHandler.contactsDiffMessage(owner, updates));
				}
			} catch (Exception e) {
				Logger.warning("getNextMessage contacts compare", e);
			}
		}
		ServerMessageHandler.threadDone(owner);
	}
}
