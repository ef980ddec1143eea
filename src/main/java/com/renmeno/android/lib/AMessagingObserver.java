package com.renmeno.android.lib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.renmeno.clientAPI.DeviceControl;
import com.renmeno.error.ApiException;
import com.renmeno.location.AppInfo;
import com.renmeno.mdc.support.R;

import de.greenrobot.event.EventBus;

/**
 * The messaging store's and the invitations' callbacks as the app's events (EventBus), message
 * notifications and the message sound.
 */
public final class AMessagingObserver implements DeviceControl {

	/** A messaging event: message is the conversation id, sender the message text. */
	public static final class MessagingEvent {
		public final com.renmeno.android.lib.MessagingEvent type;
		public final String message;
		public final String sender;
		public final boolean incoming;
		public final boolean urgent;

		public MessagingEvent(com.renmeno.android.lib.MessagingEvent type, String message, String sender,
				boolean incoming, boolean urgent) {
			this.type = type;
			this.message = message;
			this.sender = sender;
			this.incoming = incoming;
			this.urgent = urgent;
		}
	}

	private final Context context;

	public AMessagingObserver(Context context) {
		this.context = context;
	}

	private static void post(com.renmeno.android.lib.MessagingEvent type, String id, String text,
			boolean incoming, boolean urgent) {
		EventBus.getDefault().post(new MessagingEvent(type, id, text, incoming, urgent));
	}

	public void onNewMessage(String conversationId, String text, boolean received, boolean queued) {
		post(com.renmeno.android.lib.MessagingEvent.MessagingEventNewMessage, conversationId, text, received, queued);
	}

	public void recipientNotFound(String id) {
		post(com.renmeno.android.lib.MessagingEvent.MessagingEventInvalidID, id, null, false, false);
	}

	public void onPhonebookChanged() {
		post(com.renmeno.android.lib.MessagingEvent.MessagingEventPhonebookChanged, null, null, false, false);
	}

	public void onBlocked() {
		post(com.renmeno.android.lib.MessagingEvent.MessagingEventBlocked, null, null, false, false);
	}

	public void onInvitationsChanged() {
		EventBus.getDefault().post(InvitationEvent.InvitationEventUpdate);
	}

	public void onInvitationError(int error) {
		EventBus.getDefault().post(InvitationEvent.values()[error]);
	}

	/** Plays the message sound. */
	public void playMessageSound() throws ApiException {
		try {
			Ringtone sound = RingtoneManager.getRingtone(context,
					Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sms));
			if (sound != null) {
				sound.play();
			}
		} catch (Exception e) {
			throw new ApiException(e);
		}
	}

	/** kind 1: messages, kind 2: invitations; both open the communicator on that tab. */
	public void sendNotification(int id, String content, int kind) {
		Intent intent = new Intent().setClassName(context, "com.renmeno.mdc.communicator.CommunicatorTabs")
				.putExtra(kind == 2 ? "BUNDLE_SHOW_INVITATIONS" : "BUNDLE_SHOW_CONVERSATIONS", true)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(context.getString(R.string.communicator_name)).setContentText(content)
				.setAutoCancel(true).setContentIntent(PendingIntent.getActivity(context, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
	}

	/** Cancels the notification with this id. */
	public void cancelNotification(int id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	/** True while this app is in the foreground: it shows new messages itself. */
	public boolean isOwnApp(AppInfo app) {
		return context.getPackageName().equals(app.packageName);
	}

	public void setEnabled(boolean value) {
	}

	public void dial(String phoneNo) {
	}
}
