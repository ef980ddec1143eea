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

/**
 * Single entry point that wires one PasswordContainer into both the SharePoint storage and the
 * messaging container, and applies the lock checks before delegating.
 */
public final class ContainerFacade {

	private PasswordContainer passwordContainer;
	private SharePointStorage session;
	private MessagingContainer sync;
	private MessagingStore fileList;

	public ContainerFacade(final ClientApi app, final Credentials settings,
			final DateFormatter dateFormat, final Preferences2 rs2,
			final DeviceControl device, final ContactStore contacts,
			final MessagingStore fileList) {
		// Built first because both later collaborators receive this instance.
		passwordContainer = new PasswordContainer(app, settings);
		session = new SharePointStorage(app, settings, dateFormat, rs2,
				passwordContainer);
		sync = new MessagingContainer(app, settings, dateFormat,
				passwordContainer, device, contacts, fileList);
		this.fileList = fileList;
	}

	public void setPassword(final String password) {
		// A false result means storePassword did not restore a stored master key, so cached
		// session and messaging state are reset.
		if (!passwordContainer.setPassword(password)) {
			session.reset();
			sync.reset();
		}
	}

	public boolean isLocked() {
		return passwordContainer.isLocked();
	}

	public boolean login(final String password) {
		if (passwordContainer.login(password)) {
			session.loadCredentials();
			sync.wakeTransport();
			return true;
		}
		return false;
	}

	public void changePassword(final String password)
			throws ContainerException {
		if (!passwordContainer.changePassword(password)) {
			session.reset();
			sync.reset();
		}
	}

	/**
	 * Only session and transport are stopped; the password container's auth time is left as it is,
	 * so isLocked can stay false until its window ends.
	 */
	public void lock() {
		session.clearCredentials();
		sync.stopTransport();
	}

	public void initialize(final String url, final String portalUrl) {
		session.initUrls(url, portalUrl);
		sync.initialize(url, portalUrl);
	}

	public void clearPassword() {
		passwordContainer.clear();
	}

	public boolean isSharePointAvailable() {
		return session.isAvailable();
	}

	public void setSharePointEnabled(final boolean isActive) {
		session.setEnabled(isActive);
	}

	public void saveCredentials(final String msg, final String rcpns)
			throws ContainerException {
		// Checks the lock directly instead of calling requireUnlocked, so a server password does
		// not block this call.
		if (passwordContainer.isLocked())
			throw new ContainerException(0);

		session.saveCredentials(msg, rcpns);
	}

	public FileListParser fetchListing(final String siteName, final String folder,
			final String search) throws ApiException {
		passwordContainer.requireUnlocked();
		return session.fetchListing(siteName, folder, search);
	}

	public Uploader openFile(final String fileName,
			final boolean nominalLength, final String siteName,
			final String folder, final boolean actualLength)
			throws ContainerException {
		passwordContainer.requireUnlocked();
		return session.openFile(fileName, nominalLength, siteName, folder,
				actualLength);
	}

	/**
	 * Clears only the session cache; messaging state is untouched.
	 */
	public void reset() {
		session.clearCache();
	}

	public boolean isMessagingEnabled() {
		return sync.isMessagingEnabled();
	}

	public boolean isMessagingSecured() {
		return sync.isSecured();
	}

	public void setMessagingEnabled(final boolean shouldPersist, final boolean refresh) {
		sync.setMessagingEnabled(shouldPersist, refresh);
	}

	public void signalTransport(final String password) {
		sync.signalTransport(password);
	}

	public void refreshUi() {
		sync.refreshUi();
	}

	public Vector getContacts() throws ContainerException {
		// The password gate applies only while messaging is secured; otherwise these reads and
		// writes run even when locked.
		if (sync.isSecured())
			passwordContainer.requireUnlocked();
		return sync.getContacts();
	}

	public Vector getContactSummaries() throws ContainerException {
		if (sync.isSecured())
			passwordContainer.requireUnlocked();
		return fileList.getContactSummaries();
	}

	public Conversation getConversation(final String caller) throws ContainerException {
		if (sync.isSecured())
			passwordContainer.requireUnlocked();
		return sync.getConversation(caller);
	}

	public boolean consumeTimestampFlag(final String message) {
		return sync.consumeTimestampFlag(message);
	}

	/**
	 * Like getMissedCallCount, returns a count without any lock check.
	 */
	public int getUnreadCount() {
		return sync.getUnreadCount();
	}

	public int getUnreadMessageCount() {
		return sync.getUnreadCount();
	}

	/** Messages queued for sending. */
	public int getPendingMessageCount() {
		return sync.sendQueue.size();
	}

	/** The history has been shown: the new-message notification goes. */
	public void onHistoryLoaded() {
		sync.clearNotification();
	}

	public Group createGroup(final String message, final ContactList contacts)
			throws ApiException {
		if (sync.isSecured())
			passwordContainer.requireUnlocked();
		return sync.createGroup(message, contacts);
	}

	public void sendMessage(final String message, final String folder)
			throws ApiException {
		if (sync.isSecured())
			passwordContainer.requireUnlocked();
		sync.sendMessage(message, folder);
	}

	public Vector listPage(final boolean isNew, final boolean isMissed,
			final int offset, final int limit) throws ContainerException {
		if (sync.isSecured())
			passwordContainer.requireUnlocked();
		return fileList.getHistory(isNew, isMissed, offset, limit);
	}

	public void deleteConversations() throws ContainerException {
		if (sync.isSecured())
			passwordContainer.requireUnlocked();
		fileList.deleteConversations();
		sync.clearNotification();
	}

	public Vector getMessages(final String account, final boolean isReplied,
			final boolean isGroup) throws ContainerException {
		if (sync.isSecured())
			passwordContainer.requireUnlocked();
		return sync.getMessages(account, isReplied, isGroup);
	}

	public Cursor2 getMessagesPage(final String filter, final boolean isUnread,
			final boolean isMissed, final int limit) throws ContainerException {
		if (sync.isSecured())
			passwordContainer.requireUnlocked();
		return sync.getMessagesPage(filter, isUnread, isMissed, limit);
	}

	public Object loadMessage(final Cursor2 contactManager)
			throws ContainerException {
		if (sync.isSecured())
			passwordContainer.requireUnlocked();
		return sync.loadMessage(contactManager);
	}

	public void deleteCommunication(final String calllogModel)
			throws ContainerException {
		if (sync.isSecured())
			passwordContainer.requireUnlocked();
		fileList.deleteCallLog(calllogModel);
	}

	public Vector getTopConversations() throws ContainerException {
		if (sync.isSecured())
			passwordContainer.requireUnlocked();
		return fileList.getTopConversations();
	}

	public int getMissedCallCount() {
		return fileList.getMissedCallCount();
	}

}
