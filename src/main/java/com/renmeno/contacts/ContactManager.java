/*
 * Manages invitations between users. init builds the discovery, invite and status URLs from a base
 * URL and the device's dei, and the network methods rely on them being set first. addInvite stores
 * outgoing invites, and InviteThread sends them in the background using this class's
 * package-private store, client, callback and inviteUrl, then reports its end through
 * threadFinished. Replies go through answerInvite or sendInviteResponse, which both end in
 * finishResponse. Notification ids are always the invite's dei hash plus its direction, so sending
 * and cancelling match.
 */
package com.renmeno.contacts;

import com.renmeno.clientAPI.ClientApi;
import com.renmeno.clientAPI.DeviceControl;
import com.renmeno.clientAPI.Downloader;
import com.renmeno.clientAPI.HttpErrorException;
import com.renmeno.clientAPI.XmlParser;
import com.renmeno.error.ApiException;
import com.renmeno.location.ContactList;
import com.renmeno.location.Logger;
import com.renmeno.location.XmlWriter;
import com.renmeno.sync.AppConfig;

import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Handles invitations to other users and processes the replies to invitations.
 */
public final class ContactManager {
	
	private String discoveryUrl;
	/**
	 * Package-private so InviteThread can build its requests; stays null until init runs.
	 */
	String inviteUrl;
	private String statusUrl;
	private String dei;
	MessagingStore store;
	/**
	 * The running sender thread, or null when none runs; read and written only in synchronized
	 * methods.
	 */
	private InviteThread inviteThread;
	private XmlParser xmlParser;
	private ClientApi api;
	Downloader httpClient;
	DeviceControl callback;
	
	public ContactManager(ClientApi api, MessagingStore store, DeviceControl callback) {
		this.api = api;
		this.store = store;
		this.callback = callback;
		xmlParser = api.getXmlParser();
		httpClient = api.getDownloader();
	}

	/**
	 * Each URL is the base URL followed directly by a path and query, so baseUrl needs its
	 * trailing separator; for a dei of abc the discovery URL ends in scntcts/discovery?dei=abc.
	 */
	public final void init(String baseUrl, String dei) {
		this.dei = dei;
		
		StringBuffer sb = new StringBuffer();
		sb.append(baseUrl).append("scntcts/discovery?dei=").append(dei);
		discoveryUrl = sb.toString();

		sb = new StringBuffer();
		sb.append(baseUrl).append("scntcts/invite?dei_from=").append(dei);
		inviteUrl = sb.toString();

		sb = new StringBuffer();
		sb.append(baseUrl).append("scntcts/status?dei_to=").append(dei);
		statusUrl = sb.toString();
	}

	public final Vector refreshContacts() {
		Vector contacts = store.getInvites();
		store.purgeRejectedInvites();

		// clear any notifications
		for (int i = 0; i < contacts.size(); i++) {
			Invitation invite = (Invitation) contacts.get(i);
			// Uses the same id formula as the sendNotification calls, so each listed invite's
			// notification is dismissed.
			callback.cancelNotification(invite.direction + invite.dei.hashCode());
		}
		
		return contacts;
	}
	
	/**
	 * Shares the lock with threadFinished, so at most one sender thread exists; a call while one
	 * is running does nothing.
	 */
	public final synchronized void startInviteThread() {
		if (inviteThread == null) {
			inviteThread = new InviteThread(this);
			inviteThread.start();
		}
	}

	public final Vector searchContacts(String key) {
		Vector results = new Vector();
		
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(discoveryUrl);
			sb.append("&");
			sb.append(httpClient.requestText("q", key));
			String text = httpClient.requestToString(sb.toString(), new XmlWriter());

			Document doc = xmlParser.parseString(text);
			NodeList contacts = doc.getElementsByTagName("scntct");
			Invitation inv;
			for (int i = 0; i < contacts.getLength(); i++) {
				inv = new Invitation();
		
				// Each scntct element's children fill one Invitation by tag name; unknown tags are
				// skipped and flag tags go through isTrue.
				NodeList children = contacts.item(i).getChildNodes();
				for (int k = 0; k < children.getLength(); k++) {
					String tag = children.item(k).getNodeName();
					text = xmlParser.getText(children.item(k));
					if (tag != null) {
						if (tag.equals("id")) {
							inv.dei = text;
						}
						else if (tag.equals("n")) {
							inv.displayName = text;
						}
						else if (tag.equals("em")) {
							inv.email = text;
						}
						else if (tag.equals("sip")) {
							inv.sip = isTrue(text);
						}
						else if (tag.equals("smsg")) {
							inv.message = isTrue(text);
						}
						else if (tag.equals("smsg_enc")) {
							inv.smsgEncryption = isTrue(text);
						}
					}
				}
				
				// Leaves out the searching user's own entry.
				if (!inv.dei.equals(dei)) {
					results.add(inv);
				}
			}
		}
		catch (ApiException e) {
			// On failure the method still returns the entries collected before the error, which
			// may be none; 401 is reported as blocked and anything else as invitation error 4.
			if (e instanceof HttpErrorException) {
				HttpErrorException httpError = (HttpErrorException) e;
				if (httpError.getResponseCode() == 401) {
					callback.onBlocked();
				}
				else {
					Logger.info("sendInviteResponse got http error " + httpError.getResponseCode());
					callback.onInvitationError(4);
				}
			}
			else {
				Logger.info("sendInviteResponse " + e);
				callback.onInvitationError(4);
			}
		}

		return results;
	}
	
	/**
	 * Queues an invitation to another user and starts the thread that
	 * sends pending invitations to the server.
	 * @return TRUE if the invitation was queued.
	 */
	public final boolean addInvite(Invitation inv, String text) {
		boolean notify = false;
		
		// A known contact is reported as error 1 before the pending-invite check, which reports
		// error 2; only a new entry is stored.
		if (store.contactExists(inv.dei)) {
			// looks like a duplicate contact
			callback.onInvitationError(1);
		}
		else {
			// see if the contact is already in the Invites list
			if (store.inviteExists(inv)) {
				// duplicate invitation
				callback.onInvitationError(2);
			}
			else {
				// save the invitation
				inv.date = new Date();
				inv.inviteMessage = text;
				store.addInvite(inv);
				startInviteThread();
				notify = true;
			}
		}
		
		return notify;
	}

	public final void sendInvite(Invitation inv) {
		inv.date = new Date();
		inv.direction = 1;
		store.addInvite(inv);
		callback.onInvitationsChanged();
		
		StringBuilder sb = new StringBuilder();
		sb.append(AppConfig.getInstance().invitationText).append(": ").append(inv.displayName).append(' ').append(inv.email);
		callback.sendNotification(inv.dei.hashCode() + inv.direction, 
				sb.toString(), 
				2);
	}

	/**
	 * Handles event when user has been asked about an invite and replies.
	 * Records the accept or reject reply locally and shows a notification.
	 */
	public final void answerInvite(Invitation inv, boolean accept) {
		// Works on the stored record for the dei, not the argument, and does nothing when none is
		// found.
		Invitation existing = store.getInvite(inv.dei);
		if (existing != null) {
			finishResponse(existing, accept);
			
			StringBuilder sb = new StringBuilder();
			sb.append(existing.displayName).append(' ').append(existing.email).append(' ');
			sb.append(accept ? AppConfig.getInstance().acceptedText : AppConfig.getInstance().rejectedText);
			callback.sendNotification(existing.dei.hashCode() + existing.direction, 
					sb.toString(), 
					2);
		}
	}
	
	/**
	 * Send a response to an invitation to the server.
	 */
	public final void sendInviteResponse(Invitation inv, boolean accept) {
		// The notification is cancelled before the request, so it is gone even if the request
		// fails.
		callback.cancelNotification(inv.dei.hashCode() + inv.direction);
		try {
			StringBuffer content = new StringBuffer();
			content.append(statusUrl).append('&');
			content.append(httpClient.requestText("dei_from", inv.dei)).append('&');
			content.append(httpClient.requestText("status", accept ? "true" : "false"));
			httpClient.requestToString(content.toString(), new XmlWriter());	// http request // NOSONAR
		}
		catch (ApiException e) {
			if (e instanceof HttpErrorException) {
				HttpErrorException httpError = (HttpErrorException) e;
				// A 404 deletes the local invite and reports error 3, a 401 reports the device as
				// blocked, and other errors report error 4; only success reaches finishResponse.
				if (httpError.getResponseCode() == 404) {
					Logger.info("sendInviteResponse invalid ID " + inv.dei);
					store.deleteInvite(inv.dei);
					callback.onInvitationError(3);
					callback.onInvitationsChanged();
					return;
				}
				if (httpError.getResponseCode() == 401) {
					Logger.error("client DEI got rejected in sendInviteResponse");
					callback.onBlocked();
					return;
				}
				Logger.info("sendInviteResponse got http error " + httpError.getResponseCode());
				callback.onInvitationError(4);
				return;
			}
			Logger.info("sendInviteResponse " + e);
			callback.onInvitationError(4);
			return;
		}
		
		finishResponse(inv, accept);
	}

	/**
	 * Invite was accepted or rejected.
	 * Must update the invite entry in the local database.
	 * Must create the contact entry in local database if the invite was accepted.
	 */
	private void finishResponse(Invitation invite, boolean accept) {
		// Status becomes 2 on accept and -1 on reject, stamped with the current time.
		store.updateInvite(invite.dei, invite.direction, 
		                   accept ? 2 : -1, new Date());
		
		if (accept) {
			// Re-read from the store so the sip and message flags come from the saved invite.
			Invitation inv = store.getInvite(invite.dei);
	
			// create a new entry in the database Contacts table
			ContactList contacts = new ContactList();
			Address contact = new Address();
			contact.dei = inv.dei;
			contact.displayName = inv.displayName;
			contact.email = inv.email;
			contacts.add(contact);
			// The contact is added once per set flag, with 1 when message is set and 2 when sip is
			// set; with neither set no contact is added, yet onPhonebookChanged still fires.
			if (inv.message) {
				store.addContacts(contacts, 1, false);
			}
			if (inv.sip) {
				store.addContacts(contacts, 2, false);
			}
			
			callback.onPhonebookChanged();
		}

		callback.onInvitationsChanged();
	}
	
	final synchronized void threadFinished() {
		// Clearing the reference lets the next startInviteThread create a fresh thread.
		inviteThread = null;
	}

	/**
	 * Only exact true or 1 count; null, TRUE or yes give false.
	 */
	private static boolean isTrue(String text) {
		boolean value = false;
		if (text != null) {
			value = text.equals("true") || text.equals("1");
		}
		return value;
	}
}
