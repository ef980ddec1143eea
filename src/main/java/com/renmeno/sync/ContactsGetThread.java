/*
 * Answers one contacts get request off the caller's thread. The message that
 * ServerMessageHandler.handleContactsGet builds for the document and request id is stored, queued,
 * and followed by requestCheck. A null message does nothing, and threadDone runs in finally on
 * every path.
 */
package com.renmeno.sync;

import com.renmeno.location.Logger;

import org.w3c.dom.Document;

final class ContactsGetThread extends Thread {
	final ServerMessageHandler owner;
	final Document document;
	final long requestId;

	ContactsGetThread(ServerMessageHandler handler, Document document, long requestId) {
		owner = handler;
		this.document = document;
		this.requestId = requestId;
	}

	@Override
	public final void run() {
		try {
			ManagedMessage message = ServerMessageHandler.handleContactsGet(owner, document, requestId);

			if (message != null) {
				message.store(owner.preferences, owner.api, owner.cipher);
				owner.eventQueue.enqueue(message);
				owner.requestCheck();
			}
		} catch (Exception e) {
			Logger.warning("handleContactsGetMsg", e);
		} finally {
			ServerMessageHandler.threadDone(owner);
		}
	}
}
