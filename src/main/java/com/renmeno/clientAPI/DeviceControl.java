package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import com.renmeno.location.AppInfo;

/**
 * The messaging screens' listener: new messages, phonebook, blocking and invitation events,
 * notifications, the message sound and a check for this app.
 */
public interface DeviceControl {
	void dial(String phoneNo);
	void cancelNotification(int id);
	void onInvitationsChanged();
	void setEnabled(boolean value);
	void onNewMessage(String conversationId, String text, boolean received, boolean queued);
	void onPhonebookChanged();
	void onBlocked();
	void playMessageSound() throws ApiException;
	void recipientNotFound(String id);
	void sendNotification(int type, String content, int priority);
	void onInvitationError(int error);	
	boolean isOwnApp(AppInfo app);	
}
