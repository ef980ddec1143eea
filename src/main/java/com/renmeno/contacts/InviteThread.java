/*
 * Sends each pending invitation to the server in a background thread and marks each sent one in
 * the store. It re-fetches the pending list until the list comes back empty, then clears its
 * owner's reference.
 */
package com.renmeno.contacts;

import com.renmeno.clientAPI.HttpErrorException;
import com.renmeno.location.Logger;
import com.renmeno.location.XmlWriter;

import java.util.Date;
import java.util.Vector;

final class InviteThread extends Thread {
	
	final ContactManager owner;

	InviteThread(ContactManager owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		Vector invites;
		do {
			invites = owner.store.getPendingInvites();

			for (int i = 0; i < invites.size(); i++) {
				Invitation inv = (Invitation) invites.get(i);
				try {
					StringBuffer content = new StringBuffer();
					content.append(owner.inviteUrl).append('&');
					content.append(owner.httpClient.requestText("dei_to", inv.dei)).append('&');
					content.append(owner.httpClient.requestText("text", inv.inviteMessage));
					owner.httpClient.requestToString(content.toString(), new XmlWriter());	// http request // NOSONAR
					
					// Records the send with direction 0 and status 1, then tells the callback the
					// invitations changed.
					owner.store.updateInvite(inv.dei, 0, 1, new Date());
					owner.callback.onInvitationsChanged();
				}
				catch (Exception e) {
					Logger.warning("InviteThread", e);
					if (e instanceof HttpErrorException) {
						HttpErrorException httpError = (HttpErrorException) e;
						// A 404 drops the invite so it is not retried; a 401 stops the thread at
						// once after reporting the device blocked.
						if (httpError.getResponseCode() == 404) {
							Logger.info("invited invalid ID " + inv.dei);
							owner.store.deleteInvite(inv.dei);
						}
						else if (httpError.getResponseCode() == 401) {
							Logger.error("client DEI got rejected in invite");
							owner.callback.onBlocked();
							owner.threadFinished();
							return;
						}
						else {
							Logger.info("InviteThread got http error " + httpError.getResponseCode());
						}
					}

					try {
						// Each failure waits 10 seconds before the next invite, which spaces out
						// retries while the server is failing.
						Thread.sleep(10000L);
					}
					catch (InterruptedException e2) {}
				}
			}
		} while (invites != null && invites.size() > 0);

		owner.threadFinished();
	}
}
