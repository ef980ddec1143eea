/*
 * Routes every container request to one of three parts, a PasswordContainer, SharePoint file
 * storage and a messaging container, and the constructor hands the same PasswordContainer to both
 * storage parts. File operations always demand an unlocked container. Messaging reads and writes
 * demand it only while messaging is marked as secured, and the count queries skip the check
 * entirely. Login reloads SharePoint credentials and wakes the messaging transport. Password
 * changes reset both subsystems whenever the password container reports that no stored master key
 * was restored.
 */
package com.renmeno.contacts;

import com.renmeno.clientAPI.ClientApi;
import com.renmeno.clientAPI.ContactStore;
import com.renmeno.clientAPI.Cursor2;
import com.renmeno.clientAPI.Credentials;
import com.renmeno.clientAPI.DateFormatter;
import com.renmeno.clientAPI.DeviceControl;
import com.renmeno.clientAPI.Preferences2;
import com.renmeno.clientAPI.Uploader;
import com.renmeno.error.ApiException;
import com.renmeno.location.ContactList;

import java.util.Vector;

public final class ContainerFacade {

	private PasswordContainer passwordContainer;
	private SharePointStorage sharePoint;
	private MessagingContainer messaging;
	/**
	 * The store is kept here as well as inside MessagingContainer, so some reads and deletes go to
	 * it directly.
	 */
	private MessagingStore store;

	public ContainerFacade(final ClientApi app, final Credentials settings,
			final DateFormatter dateFormat, final Preferences2 fileStore,
			final DeviceControl device, final ContactStore apps,
			final MessagingStore store) {
		// This must be built first, because both subsystems below take it as a constructor
		// argument.
		passwordContainer = new PasswordContainer(app, settings);
		sharePoint = new SharePointStorage(app, settings, dateFormat, fileStore,
				passwordContainer);
		messaging = new MessagingContainer(app, settings, dateFormat,
				passwordContainer, device, apps, store);
		this.store = store;
	}

	public void setPassword(final String password) {
		// setPassword returns false in two cases: for a null password, which clears the stored
		// password, and when a new master key had to be generated. In both cases the data tied to
		// the old key is dropped by resetting both subsystems.
		if (!passwordContainer.setPassword(password)) {
			sharePoint.reset();
			messaging.reset();
		}
	}

	public boolean isLocked() {
		return passwordContainer.isLocked();
	}

	public boolean login(final String password) {
		// A matching password brings both subsystems back, while a wrong one leaves them
		// untouched.
		if (passwordContainer.login(password)) {
			sharePoint.loadCredentials();
			messaging.wakeTransport();
			return true;
		}
		return false;
	}

	public void changePassword(final String password)
			throws ContainerException {
		if (!passwordContainer.changePassword(password)) {
			sharePoint.reset();
			messaging.reset();
		}
	}

	/**
	 * passwordContainer is not touched here. Its lock depends on time, so isLocked only turns true
	 * once the 600000 ms login window runs out or the key store is not ready.
	 */
	public void lock() {
		sharePoint.clearCredentials();
		messaging.stopTransport();
	}

	public void initialize(final String baseUrl, final String dei) {
		sharePoint.initUrls(baseUrl, dei);
		messaging.initialize(baseUrl, dei);
	}

	public void clearPassword() {
		passwordContainer.clear();
	}

	public boolean isSharePointAvailable() {
		return sharePoint.isAvailable();
	}

	public void setSharePointEnabled(final boolean isActive) {
		sharePoint.setEnabled(isActive);
	}

	public void saveCredentials(final String username, final String password)
			throws ContainerException {
		// This checks only isLocked, not requireUnlocked, so a server-set password does not block
		// saving SharePoint credentials.
		if (passwordContainer.isLocked())
			throw new ContainerException(0);

		sharePoint.saveCredentials(username, password);
	}

	public FileListParser fetchListing(final String guid, final String site,
			final String path) throws ApiException {
		// This throws ContainerException when the container is locked or when the password was set
		// by the server.
		passwordContainer.requireUnlocked();
		return sharePoint.fetchListing(guid, site, path);
	}

	public Uploader openFile(final String guid,
			final boolean forceDownload, final String fileName,
			final String site, final boolean inlinePdf)
			throws ContainerException {
		passwordContainer.requireUnlocked();
		return sharePoint.openFile(guid, forceDownload, fileName, site,
				inlinePdf);
	}

	public void reset() {
		// Only the SharePoint cache is cleared; messaging and the password are left as they are.
		sharePoint.clearCache();
	}

	public boolean isMessagingEnabled() {
		return messaging.isMessagingEnabled();
	}

	public boolean isMessagingSecured() {
		return messaging.isSecured();
	}

	public void setMessagingEnabled(final boolean enabled, final boolean secured) {
		messaging.setMessagingEnabled(enabled, secured);
	}

	public void signalTransport(final String alert) {
		messaging.signalTransport(alert);
	}

	public void refreshUi() {
		messaging.refreshUi();
	}

	public Vector getContacts() throws ContainerException {
		// Unsecured messaging stays readable while locked. Once messaging is secured, the same
		// rule as for file access applies.
		if (messaging.isSecured())
			passwordContainer.requireUnlocked();
		return messaging.getContacts();
	}

	public Vector getContactSummaries() throws ContainerException {
		if (messaging.isSecured())
			passwordContainer.requireUnlocked();
		// The summaries come straight from the store, not through the messaging container.
		return store.getContactSummaries();
	}

	public Conversation getConversation(final String conversationId) throws ContainerException {
		if (messaging.isSecured())
			passwordContainer.requireUnlocked();
		return messaging.getConversation(conversationId);
	}

	public boolean consumeTimestampFlag(final String conversationId) {
		return messaging.consumeTimestampFlag(conversationId);
	}

	/**
	 * Like getMissedCallCount, returns a count without any lock check.
	 */
	public int getUnreadCount() {
		return messaging.getUnreadCount();
	}

	public int getUnreadMessageCount() {
		// This returns the same value as getUnreadCount.
		return messaging.getUnreadCount();
	}

	/** Messages queued for sending. */
	public int getPendingMessageCount() {
		// This reads the messaging container's sendQueue field directly.
		return messaging.sendQueue.size();
	}

	/** The history has been shown: the new-message notification goes. */
	public void onHistoryLoaded() {
		messaging.clearNotification();
	}

	public Group createGroup(final String name, final ContactList members)
			throws ApiException {
		if (messaging.isSecured())
			passwordContainer.requireUnlocked();
		return messaging.createGroup(name, members);
	}

	public void sendMessage(final String conversationId, final String text)
			throws ApiException {
		if (messaging.isSecured())
			passwordContainer.requireUnlocked();
		messaging.sendMessage(conversationId, text);
	}

	public Vector getHistory(final boolean includeMessages, final boolean includeCalls,
			final int initiatorMask, final int endStateMask) throws ContainerException {
		if (messaging.isSecured())
			passwordContainer.requireUnlocked();
		return store.getHistory(includeMessages, includeCalls, initiatorMask, endStateMask);
	}

	public void deleteConversations() throws ContainerException {
		if (messaging.isSecured())
			passwordContainer.requireUnlocked();
		store.deleteConversations();
		// After the delete, the new-message notification is cleared as well, as onHistoryLoaded
		// does.
		messaging.clearNotification();
	}

	public Vector getMessages(final String conversationId, final boolean includeCalls,
			final boolean includeMessages) throws ContainerException {
		if (messaging.isSecured())
			passwordContainer.requireUnlocked();
		return messaging.getMessages(conversationId, includeCalls, includeMessages);
	}

	public Cursor2 getMessagesPage(final String conversationId, final boolean includeCalls,
			final boolean includeMessages, final int offset) throws ContainerException {
		if (messaging.isSecured())
			passwordContainer.requireUnlocked();
		return messaging.getMessagesPage(conversationId, includeCalls, includeMessages, offset);
	}

	public Object loadMessage(final Cursor2 cursor)
			throws ContainerException {
		if (messaging.isSecured())
			passwordContainer.requireUnlocked();
		return messaging.loadMessage(cursor);
	}

	public void deleteCommunication(final String conversationId)
			throws ContainerException {
		if (messaging.isSecured())
			passwordContainer.requireUnlocked();
		// The deletion goes through store.deleteCallLog, keyed by the conversation id.
		store.deleteCallLog(conversationId);
	}

	public Vector getTopConversations() throws ContainerException {
		if (messaging.isSecured())
			passwordContainer.requireUnlocked();
		return store.getTopConversations();
	}

	public int getMissedCallCount() {
		// The count is read from the store with no lock check, even when messaging is secured.
		return store.getMissedCallCount();
	}

}
