package com.renmeno.contacts;

import com.renmeno.clientAPI.ClientApi;
import com.renmeno.clientAPI.Cursor2;
import com.renmeno.clientAPI.Credentials;
import com.renmeno.clientAPI.ContactStore;
import com.renmeno.clientAPI.DateFormatter;
import com.renmeno.clientAPI.DeviceControl;
import com.renmeno.clientAPI.Downloader;
import com.renmeno.clientAPI.XmlParser;
import com.renmeno.error.ApiException;
import com.renmeno.location.AppInfo;
import com.renmeno.location.CellKeyMap;
import com.renmeno.location.ContactList;
import com.renmeno.location.Logger;
import com.renmeno.location.RecordIterator;
import com.renmeno.location.XmlWriter;
import com.renmeno.sync.AppConfig;

import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Manages addresses, groups and stored conversations for the device on the network.
 */
public final class MessagingContainer extends Thread {
	/**
	 * Main communication thread
	 */
	TransportThread transportThread;

	/** messaging URL */
	String messageUrl;

	/** group URL */
	String groupUrl;

	/** device id and messaging settings. */
	private String dei;
	/**
	 * Both flags mirror whether a stored value exists; the value itself is never read.
	 */
	private boolean messagingEnabled = false;
	private boolean secured = false;

	/** transport state */
	boolean transportRunning = true;

	/** queue of messages to be sent */
	SyncQueue sendQueue = new SyncQueue();

	/** counter for the number of retry for a service call, should not exceed 5 */
	int retryCount = 0;

	/** date of the latest message per conversation */
	private CellKeyMap recentTimestamps = new CellKeyMap(20);

	/** reference to API */
	private ClientApi api;

	/** storage profile container */
	private Credentials storage;

	/** date parser */
	DateFormatter dateParser;

	/** xml parser for HTTP call */
	XmlParser xmlParser;

	/** http client */
	Downloader httpClient;

	/** password container */
	PasswordContainer passwordContainer;

	/** interface to application */
	DeviceControl uiListener;

	/** push notification container */
	private ContactStore pushService;

	/** persistence store for messages */
	MessagingStore messageStore;

	/**
	 * Start the message container.
	 * 
	 * @param api, run-time API.
	 * @param storage, messaging profile.
	 * @param dateFormatter, convert strings to dates.
	 * @param passwordContainer, encryption container.
	 * @param ui, call-back for user-interface.
	 * @param push, push notification container.
	 * @param store, backing-store for messages.
	 */
	public MessagingContainer(ClientApi api, Credentials storage, DateFormatter dateFormatter, PasswordContainer passwordContainer,
			DeviceControl ui, ContactStore push, MessagingStore store) {
		this.api = api;
		this.storage = storage;
		this.dateParser = dateFormatter;
		this.xmlParser = this.api.getXmlParser();
		this.httpClient = this.api.getDownloader();
		this.passwordContainer = passwordContainer;
		this.uiListener = ui;
		this.pushService = push;
		this.messageStore = store;

		try {
			// Any non-null stored value turns the flag on. If a read throws, flags not yet read
			// stay false and the UI is not updated.
			if (this.storage.get("MESSAGING_ENABLED_STORAGE") != null) {
				this.messagingEnabled = true;
			}
			if (this.storage.get("MESSAGING_SECURED_STORAGE") != null) {
				this.secured = true;
			}
			this.uiListener.setEnabled(this.messagingEnabled);
		} catch (ApiException e) {
			Logger.warning("MessagingContainer get stored values", e);
		}
	}

	/** @return true if enabled in settings. */
	public final boolean isMessagingEnabled() {
		return this.messagingEnabled;
	}

	/**
	 * Enable/disable messaging.
	 * 
	 * @param messagingEnabled
	 * @param secured
	 */
	public final void setMessagingEnabled(boolean messagingEnabled, boolean secured) {
		try {
			// Enabling only writes the key. Disabling removes it and also deletes stored data
			// through deleteAll(false).
			if (messagingEnabled) {
				this.messagingEnabled = true;
				this.storage.put("MESSAGING_ENABLED_STORAGE", "1");
			} else {
				this.messagingEnabled = false;
				this.storage.put("MESSAGING_ENABLED_STORAGE", null);
				this.messageStore.deleteAll(false);
			}
			
			// Stored messages are cleared on a mode switch because encryptMessage and
			// decryptMessage choose their path from the current flag. Messages written in the old
			// mode could not be read back.
			if (this.secured != secured) {
				// a change from secured to un-secured or visa versa.
				this.messageStore.clearMessages();
			}
			
			this.secured = secured;
			if (secured) {
				this.storage.put("MESSAGING_SECURED_STORAGE", "1");
			} else {
				this.storage.put("MESSAGING_SECURED_STORAGE", null);
			}
			this.uiListener.setEnabled(this.messagingEnabled);
		} catch (ApiException e) {
			Logger.warning("setMessagingEnabled", e);
		}
	}

	/** @return true if stored messages are encrypted. */
	public final boolean isSecured() {
		return secured;
	}

	/**
	 * Initialize the messaging container.
	 * 
	 * @param baseUrl, webservice URL
	 * @param dei, user's device id.
	 */
	public final void initialize(String baseUrl, String dei) {
		// Must run before the transport starts: both URLs and the device id used by parseGroup are
		// set here. Example: baseUrl "B/" and dei "42" give "B/smsgs/msg?dei=42".
		this.dei = dei;

		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append(baseUrl).append("smsgs/msg?").append("dei=").append(dei);
		this.messageUrl = strBuffer.toString();

		strBuffer = new StringBuffer();
		strBuffer.append(baseUrl).append("smsgs/group?").append("dei=").append(dei);
		this.groupUrl = strBuffer.toString();

		// Unsent messages are queued even when secured. They are only sent at once when not
		// secured; otherwise they wait for the next signalTransport.
		if (this.messagingEnabled) {
			// queue the unsent messages from the message store again
			Vector queuedMessages = this.messageStore.getUnsentMessages();
			for (int i = 0; i < queuedMessages.size(); ++i) {
				this.sendQueue.add(queuedMessages.get(i));
			}
			if (queuedMessages.size() > 0 && !this.secured) {
				// send whatever is on the queue
				this.signalTransport(null);
			}
		}
	}

	/**
	 * Wake transport to send messages and receive notifications from the server.
	 */
	public final void wakeTransport() {
		this.signalTransport(null);
	}

	/**
	 * If messaging is secured, stops the transport and clears the stored messages. Then wakes the transport.
	 */
	public final void reset() {
		// In secured mode the running thread is told to stop and detached. A following
		// signalTransport that passes its checks then starts a fresh thread instead of waking the
		// old one.
		if (this.secured) {
			this.transportRunning = false;
			this.transportThread = null;
			this.messageStore.clearMessages();
		}
		this.signalTransport(null);
	}

	/**
	 * Stop transport.
	 */
	public final void stopTransport() {
		// The thread only sees the flag at its next loop check, which can be up to 10 seconds
		// later if it is waiting.
		this.transportRunning = false;
		this.transportThread = null;
		this.messageStore.deleteAll(true);
	}

	/**
	 * @return list of all conversations from the message store.
	 */
	public final Vector getContacts() {
		this.passwordContainer.touch();
		return this.messageStore.getContacts();
	}

	/**
	 * @param fromKey, GUID of group or DEI of sender to return conversation for.
	 * @return conversation between owner and contact.
	 */
	public final Conversation getConversation(String fromKey) {
		this.passwordContainer.touch();
		this.clearNotification();
		return this.messageStore.getConversation(fromKey);
	}

	/**
	 * @return cumulative unread messages for all users.
	 */
	public final int getUnreadCount() {
		return this.messageStore.getTotalUnread();
	}

	/**
	 * @param fromKey, DEI or group.
	 * @return true if a message older than the latest one arrived since the last call, else false. The flag is cleared by
	 *         this call.
	 */
	public final boolean consumeTimestampFlag(String fromKey) {
		// Returns true at most once per out-of-order arrival. The flags live only in memory, in
		// recentTimestamps.
		boolean consumed = false;
		TimestampEntry timestamp = (TimestampEntry) this.recentTimestamps.get(fromKey);
		if (timestamp != null && timestamp.unread) {
			timestamp.unread = false;
			this.recentTimestamps.update(fromKey, timestamp);
			consumed = true;
		}
		return consumed;
	}

	/**
	 * @param fromKey, GUID or sender.
	 * @param includeCalls, include call logs.
	 * @param includeMessages, include messages.
	 * @return messages and call logs of the conversation.
	 */
	public final Vector getMessages(String fromKey, boolean includeCalls, boolean includeMessages) {
		this.passwordContainer.touch();
		Vector messages = this.messageStore.getConversationMessages(fromKey, includeCalls, includeMessages);
		// Call log entries are not Message2 and are returned unchanged.
		for (int i = 0; i < messages.size(); ++i) {
			if (messages.get(i) instanceof Message2) {
				this.decryptMessage((Message2) messages.get(i));
			}
		}

		return messages;
	}

	/**
	 * @param fromKey, GUID or sender.
	 * @param includeCalls, include call logs.
	 * @param includeMessages, include messages.
	 * @param offset, number of rows to skip.
	 * @return cursor over the conversation.
	 */
	public final Cursor2 getMessagesPage(String fromKey, boolean includeCalls, boolean includeMessages, int offset) {
		this.passwordContainer.touch();
		return this.messageStore.getCommunicationCursor(fromKey, includeCalls, includeMessages, offset);
	}

	/**
	 * @param cursor, position cursor.
	 * @return message or call log at the cursor's row.
	 */
	public final Object loadMessage(Cursor2 cursor) {
		this.passwordContainer.touch();
		Object returnObject;
		int dateIx = cursor.getReader().getColumnIndex("Date");
		int msgIx = cursor.getReader().getColumnIndex("Message");
		int receivedIx = cursor.getReader().getColumnIndex("Received");
		int fromDeiIx = cursor.getReader().getColumnIndex("SenderID");
		int statusIx = cursor.getReader().getColumnIndex("Status");
		int calllogInitiatorIx = cursor.getReader().getColumnIndex("initiator");
		int callLenMsIx = cursor.getReader().getColumnIndex("len_milli");
		int callEndStateIx = cursor.getReader().getColumnIndex("end_state");

		// A null Message column marks a call log row. Only the columns of the matching kind are
		// read.
		if (cursor.getReader().isNull(msgIx)) {
			// a row without a message is a call log entry
			CallLogInfo call = new CallLogInfo();
			call.date = new Date(cursor.getReader().getLong(dateIx));
			call.callInitiator = cursor.getReader().getInt(calllogInitiatorIx);
			call.lenMilli = cursor.getReader().getInt(callLenMsIx);
			call.endState = cursor.getReader().getInt(callEndStateIx);
			returnObject = call;
		} else {
			Message2 message = new Message2();
			message.date = new Date(cursor.getReader().getLong(dateIx));
			message.messageBytes = cursor.getReader().getBlob(msgIx);
			// Only a stored 1 means received; any other value reads as sent.
			message.received = cursor.getReader().getInt(receivedIx) == 1;
			message.senderId = cursor.getReader().getString(fromDeiIx);
			message.status = cursor.getReader().getInt(statusIx);
			returnObject = message;
		}

		if (returnObject instanceof Message2) {
			this.decryptMessage((Message2) returnObject);
		}

		return returnObject;
	}

	/**
	 * @param labelName, label for group.
	 * @param deiGroupList, list within group.
	 * 
	 * @return the stored group.
	 * @throws ApiException if the group could not be created.
	 */
	public final Group createGroup(String labelName, ContactList deiGroupList) throws ApiException {
		this.passwordContainer.touch();

		Group grp = null;

		// build the request document
		XmlWriter doc = new XmlWriter();
		doc.startTag("smsgs_group_set");
		doc.startTag("group_name").addText(labelName).endTag("group_name");
		for (RecordIterator iterator = deiGroupList.elements(); iterator.hasNext();) {
			doc.startTag("dei").addText((String) iterator.next()).endTag("dei");
		}
		doc.endTag("smsgs_group_set");

		// post request
		grp = this.postWithRetry(this.groupUrl, doc);
		// postWithRetry returns null once all five attempts fail or the reply holds no group.
		if (grp == null) {
			throw new ApiException("failed to create group");
		}

		// The local label and member list are kept in place of what the server sent. The new
		// conversation starts now with zero unread.
		grp.groupName = labelName;
		grp.members.clear();
		for (RecordIterator iterator = deiGroupList.elements(); iterator.hasNext();) {
			Address addr = new Address();
			addr.dei = (String) iterator.next();
			grp.members.add(addr);
		}

		// add group to store and return group
		this.messageStore.addGroup(grp);
		this.messageStore.addOrUpdateConversation(grp.groupUuid, new Date(), 0);
		return this.messageStore.getGroup(grp.groupUuid);
	}

	/**
	 * @param fromKey, GUID or sender.
	 * @param data, displayable string.
	 */
	public final void sendMessage(String fromKey, String data) throws ApiException {
		// The message is stored and shown as queued before any send attempt. The transport thread
		// later marks it sent.
		this.passwordContainer.touch();
		Message2 message = new Message2();
		message.fromId = fromKey;
		message.date = new Date();
		message.received = false;
		message.message = data;

		// Must run before addMessage, since the store keeps messageBytes.
		this.encryptMessage(message);
		// add a message to message store for display in a conversation
		this.messageStore.addMessage(message);
		this.notifyUi(message.fromId, message.message, false, true);
		this.sendQueue.add(message);
		this.signalTransport(null);
	}

	/** encrypt message fields. binary encoded. */
	void encryptMessage(Message2 msg) throws ApiException {
		// Text is converted with the platform default charset in both directions. If encryption
		// fails, the error is thrown and messageBytes stays unset.
		if (this.secured) {
			try {
				msg.messageBytes = this.passwordContainer.getKeyStore().encrypt(msg.message.getBytes());
			} catch (ApiException e) {
				Logger.error("sendMessage encrypt", e);
				throw e;
			}
		} else {
			msg.messageBytes = msg.message.getBytes();
		}
	}

	/** decrypt message fields. */
	void decryptMessage(Message2 msg) {
		// If decryption fails, message keeps its previous value.
		if (this.secured) {
			try {
				msg.message = new String(this.passwordContainer.getKeyStore().decrypt(msg.messageBytes));
			} catch (ApiException e) {
				Logger.error("sendMessage encrypt " + msg.message, e);
			}
		} else {
			msg.message = new String(msg.messageBytes);
		}
	}

	/** @return group information or null */
	final Group postWithRetry(String url, XmlWriter doc) {
		String response = null;
		Group retVal = null;
		// Five attempts with a one-second pause after each failure. An unparsable response still
		// ends the loop, because parseGroup catches its own errors.
		int i = 5;

		while (i-- > 0) {
			try {
				response = this.httpClient.requestToString(url, doc);
				retVal = this.parseGroup(response);
				break;
			} catch (ApiException e) {
				Logger.warning("create group", e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					// ignore
				}
			}
		}

		return retVal;
	}

	/** write to store. */
	final synchronized void recordTimestamp(String fromKey, Date from) {
		// An equal or newer date moves lastSeen forward and clears the flag; an older date only
		// sets the flag. Example: lastSeen 10:05, then 10:01 sets unread, then 10:07 moves
		// lastSeen to 10:07.
		TimestampEntry timestamp = (TimestampEntry) this.recentTimestamps.get(fromKey);
		if (timestamp != null) {
			if (timestamp.lastSeen.getTime() > from.getTime()) {
				// a message has arrived BEFORE last message of history
				timestamp.unread = true;
			} else {
				timestamp.lastSeen = from;
				timestamp.unread = false;
			}
			this.recentTimestamps.update(fromKey, timestamp);
		} else {
			timestamp = new TimestampEntry();
			timestamp.lastSeen = from;
			this.recentTimestamps.put(fromKey, timestamp);
		}
	}

	/** @return parsed group information or null */
	private Group parseGroup(String xml) {
		Group group = null;

		try {
			Document doc = this.xmlParser.parseString(xml);

			group = new Group();
			// The first group_uuid element is read without a length check.
			NodeList groupDetail = doc.getElementsByTagName("group_uuid");
			group.groupUuid = this.xmlParser.getText(groupDetail.item(0));

			groupDetail = doc.getElementsByTagName("group_name");
			if (groupDetail.getLength() > 0) {
				group.groupName = this.xmlParser.getText(groupDetail.item(0));
			}

			groupDetail = doc.getElementsByTagName("dei");
			for (int i = 0; i < groupDetail.getLength(); ++i) {
				Address address = new Address();
				address.dei = this.xmlParser.getText(groupDetail.item(i));
				// The own device id is left out, so members holds only the other participants.
				// Needs dei from initialize.
				if (!this.dei.equals(address.dei)) {// dont' add yourself
					group.members.add(address);
				}
			}
		} catch (ApiException e) {
			Logger.warning("parseGroup " + xml, e);
			group = null;
		}

		return group;
	}

	/** notify the UI of a sent or received message. */
	void notifyUi(String senderDei, String message, boolean received, boolean queued) {
		this.uiListener.onNewMessage(senderDei, message, received, queued);
	}

	/**
	 * Forwards a refresh request to the UI listener.
	 */
	public final void refreshUi() {
		this.uiListener.onPhonebookChanged();
	}

	/** clear any pending notification */
	public final synchronized void clearNotification() {
		// Same id as the notification posted in signalTransport, so this removes that
		// notification.
		this.uiListener.cancelNotification(597296244);
	}

	/**
	 * Shows a notification for a push alert if the UI allows it and starts or wakes the transport thread.
	 * 
	 * @param alert, optional alert included in push notification.
	 */
	public final void signalTransport(String alert) {
		// Nothing happens while messaging is disabled, or while secured and isServerPassword is
		// true.
		if (this.messagingEnabled && !(this.secured && this.passwordContainer.isServerPassword())) {
			// notify user with message (if empty no notification)
			if (alert != null && alert.length() > 0) {
				try {
					AppInfo primary = this.pushService.getTopApp();
					if (primary == null || !this.uiListener.isOwnApp(primary)) {
						String str = null;
						// One more than the stored unread total. Example: 0 stored gives 1 and
						// shows the alert text itself; 2 stored gives 3 and picks
						// multipleMessagesAlert.
						int unreadCount = this.messageStore.getTotalUnread() + 1;
						if (this.secured) {
							// can not read message anyway
							str = AppConfig.getInstance().securedMessageAlert;
						} else {
							str = unreadCount > 1 ? AppConfig.getInstance().multipleMessagesAlert : alert;
						}
						
						String strUnreadCount = String.valueOf(unreadCount);

						if (str == null) {
							str = "";
						} else {
							// replace the @@1@@ placeholder with the unread count
							StringBuffer strBuffer = new StringBuffer();
							// Only the first @@1@@ is replaced. Example: "You have @@1@@ new" with
							// count 3 gives "You have 3 new". Text without the placeholder stays
							// as it is.
							int ix = str.indexOf("@@1@@", 0);
							if (ix != -1) {
								strBuffer.append(str.substring(0, ix));
								strBuffer.append(strUnreadCount);
								strBuffer.append(str.substring(ix + "@@1@@".length()));
							}

							if (strBuffer.length() != 0) {
								str = strBuffer.toString();
							}
						}

						// show the notification
						this.uiListener.sendNotification(597296244, str, 1);
					}
				} catch (ApiException e) {
					Logger.warning("MessagingContainer.notifyPushNotification", e);
				}
			}

			// start the transport thread or wake it to check for messages
			synchronized (this) {
				// Resetting retryCount under the lock gives a running thread a fresh budget of
				// five idle rounds.
				this.retryCount = 0;
				if (this.transportThread == null) {
					// Set before start so the new thread's loop condition holds.
					this.transportRunning = true;
					this.transportThread = new TransportThread(this);
					this.transportThread.start();
				} else {
					TransportThread thr = this.transportThread;
					synchronized (thr) {
						thr.notifyAll();
					}
				}
			}
		}
	}
}
