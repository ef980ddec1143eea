package com.renmeno.contacts;

import com.renmeno.clientAPI.HttpErrorException;
import com.renmeno.error.ApiException;
import com.renmeno.location.ContactList;
import com.renmeno.location.Logger;
import com.renmeno.location.XmlWriter;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Transport thread to execute work.
 */
final class TransportThread extends Thread {
	/** main messaging container. */
	final MessagingContainer container;

	/**
	 * Bind to transport thread instance.
	 * 
	 * @param container, main messaging container.
	 */
	TransportThread(MessagingContainer container) {
		this.container = container;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// The loop ends after five consecutive rounds without work, when transportRunning clears,
		// or on any exception.
		this.container.retryCount = 0;

		while (this.container.transportRunning && this.container.retryCount < 5) {
			try {
				// Short-circuit: receiving is skipped in any round where sending did work.
				if (!this.sendPendingMessages() && !this.receiveMessages()) {
					++this.container.retryCount;
				} else {
					this.container.retryCount = 0;
				}

				// While messages remain queued, the next round starts without waiting.
				if (this.container.sendQueue.size() != 0 || !this.container.transportRunning) {
					continue;
				}

				try {
					synchronized (this) {
						this.wait(10000); // (10 seconds)
					}
				} catch (InterruptedException interrupt) {
					// ignore
				}
			} catch (Exception e) {
				Logger.warning("TransportThread", e);
				break;
			}
		}

		// Clearing the reference lets the next signalTransport start a new thread.
		this.container.transportThread = null;
		this.container.transportRunning = false;
	}

	/**
	 * Take messages from send queue and send to back-end.
	 * 
	 * @return true if messages were sent.
	 */
	private boolean sendPendingMessages() throws ApiException {
		Message2 msg;
		String reply;
		boolean didWork = false;
		// The head is removed only after success or a recipient rejection, so a failing message
		// holds back the ones queued behind it.
		while (this.container.sendQueue.size() != 0) {
			msg = (Message2) this.container.sendQueue.peek();

			// Messages re-queued from the store by initialize carry only messageBytes.
			if (msg.message == null) {
				// previously queued message
				this.container.decryptMessage(msg);
			}

			String toDei;
			String toGroup;
			if (this.container.messageStore.groupExists(msg.fromId)) {
				toGroup = msg.fromId;
				toDei = null;
			} else {
				toDei = msg.fromId;
				toGroup = null;
			}

			if (Logger.isDebugEnabled()) {
				Logger.debug("send message: " + msg.message + " To: " + (toDei != null ? toDei : toGroup));
			}

			// update last sent timestamp
			this.container.recordTimestamp(msg.fromId, msg.date);

			XmlWriter doc = new XmlWriter();
			doc.startTag("smsgs_send_msg");
			if (toDei != null) {
				doc.startTag("to_dei").addText(toDei).endTag("to_dei");
			} else {
				doc.startTag("to_group").addText(toGroup).endTag("to_group");
			}
			doc.startTag("msg").addText(msg.message).endTag("msg");
			doc.endTag("smsgs_send_msg");

			try {
				reply = this.container.httpClient.requestToString(this.container.messageUrl, doc);
				if (reply != null && reply.length() != 0) {
					if (Logger.isDebugEnabled()) {
						Logger.debug("send message res " + reply);
					}
				}

				this.container.sendQueue.pop();
				this.container.messageStore.updateMessageStatus(msg);
				this.container.notifyUi(msg.fromId, msg.message, false, false);
				didWork = true;
			} catch (Exception e) {
				if (e instanceof HttpErrorException) {
					HttpErrorException httpEx = (HttpErrorException) e;
					ContainerException messageError = new ContainerException(httpEx);
					// Code 1 drops only this message; codes 3 and 4 clear the whole queue and call
					// wipe. In every case the exception is rethrown and ends the thread.
					switch (messageError.getErrorCode()) {
					case 1: {
						// recipient rejected: drop its messaging address and the message
						ContactList addresses = new ContactList();
						Address address = new Address();
						address.dei = msg.fromId;
						addresses.add(address);
						this.container.messageStore.removeAddresses(addresses, 1);
						this.container.sendQueue.pop();
						this.container.uiListener.recipientNotFound(msg.fromId);
						break;
					}
					case 3:
					case 4:
						this.container.sendQueue.clear();
						this.container.uiListener.onBlocked();
						break;
					default:
						Logger.warning("TransportThread.doSend send message HTTP exception " + httpEx.getResponseCode() + " "
								+ messageError.getErrorCode());
						break;
					}
					throw (ApiException) e;
				}
				// Other errors leave the message at the head and retry it after one second.
				// Counting this as work keeps retryCount from growing.
				Logger.warning("TransportThread.doSend send message", e);
				didWork = true;
				// wait before sending the message again
				try {
					synchronized (this) {
						this.wait(1000);
					}
				} catch (InterruptedException interrupt) {
					// ignore
				}
			}
		}

		return didWork;
	}

	/**
	 * Process messages received in queue.
	 * 
	 * @return true if messages were received.
	 */
	private boolean receiveMessages() throws ApiException {
		// Polls with an empty request until the server answers with an empty body. Each non-empty
		// answer holds one message.
		XmlWriter doc = new XmlWriter();
		String reply = null;
		boolean didWork = false;

		while (true) {
			// Throwing here ends the transport thread.
			if (this.container.isSecured() && this.container.passwordContainer.isLoginAboutToExpire()) {
				// the identity isn't available any more so it's not
				// possible to decrypt the received message anyway.
				throw new ApiException("isLoginAboutToExpire");
			}

			reply = null;
			try {
				reply = this.container.httpClient.requestToString(this.container.messageUrl, doc);
				if (reply == null || reply.length() <= 0) {
					break;
				} else {
					didWork = true;
				}

				if (Logger.isDebugEnabled()) {
					Logger.debug("handleReceivedMessage " + reply);
				}

				// A message that fails to parse is logged and skipped, and polling continues.
				try {
					Document document = this.container.xmlParser.parseString(reply);
					Message2 message = new Message2();
					message.received = true;

					NodeList list = document.getElementsByTagName("from_dei");
					message.senderId = this.container.xmlParser.getText(list.item(0));

					list = document.getElementsByTagName("to_group");
					if (list.getLength() > 0) {
						// node is present if the message was sent to a group.
						message.fromId = this.container.xmlParser.getText(list.item(0));
						String groupUuid = message.fromId;
						// fetch the recipient group if it isn't stored yet.
						this.container.passwordContainer.touch();
						Group group = this.container.messageStore.getGroup(groupUuid);
						// An unknown group is fetched and stored before the message is added; a failed
						// fetch stores no group, and the message is added all the same.
						if (group == null) {
							group = this.container.postWithRetry(this.container.groupUrl + "&group=" + groupUuid, new XmlWriter());
							if (group != null) {
								this.container.messageStore.addGroup(group);
								this.container.messageStore.getGroup(group.groupUuid);
							}
						}
					} else {
						// message came directly from contact if no node is present.
						message.fromId = message.senderId;
						message.senderId = null;
					}

					list = document.getElementsByTagName("msg");
					message.message = this.container.xmlParser.getText(list.item(0));

					list = document.getElementsByTagName("date");
					message.date = this.container.dateParser.parseDate(this.container.xmlParser.getText(list.item(0)));

					// message complete
					this.container.encryptMessage(message);

					// record received message in message store
					this.container.messageStore.addMessage(message);

					// play a sound to alert user
					new SoundThread(this.container, "play sound").start();

					// update timestamp of last message
					this.container.recordTimestamp(message.fromId, message.date);

					// notify UI and application of received message
					this.container.notifyUi(message.fromId, message.message, true, false);

				} catch (ApiException e) {
					Logger.warning("parseXML " + reply, e);
				}
			} catch (ApiException e) {
				if (e instanceof HttpErrorException) {
					HttpErrorException httpEx = (HttpErrorException) e;
					ContainerException messageError = new ContainerException(httpEx);
					switch (messageError.getErrorCode()) {
					case 3:
					case 4:
						this.container.uiListener.onBlocked();
						break;
					default:
						Logger.warning("TransportThread.doRecv recv message HTTP exception " + httpEx.getResponseCode() + " "
								+ messageError.getErrorCode());
						break;
					}
				} else {
					Logger.warning("TransportThread.doRecv get next message", e);
				}
				// Rethrown so the transport thread stops.
				throw e;
			}
		}

		return didWork;
	}
}
