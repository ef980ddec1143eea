package com.renmeno.mdc.communicator.common;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmeno.mdc.support.R;

import java.util.Date;

/**
 * A row of the communicator lists (communicator_list_item): type icon, name, e-mail, date, unread
 * count and the call and message buttons. A view without these ids (the favourites header) is
 * held but never bound.
 */
public class ContactViewHolder extends RecyclerView.ViewHolder {
	public final View view;
	private final ImageView typeImage;
	private final TextView nameLabel, emailLabel, dateLabel, unreadLabel;
	private final ImageButton callButton, messageButton;

	public ContactViewHolder(View view) {
		super(view);
		this.view = view;
		typeImage = (ImageView) view.findViewById(R.id.contactTypeImg);
		nameLabel = (TextView) view.findViewById(R.id.contactNameLbl);
		emailLabel = (TextView) view.findViewById(R.id.contactEmailLbl);
		dateLabel = (TextView) view.findViewById(R.id.contactDateLbl);
		unreadLabel = (TextView) view.findViewById(R.id.contactUnreadLbl);
		callButton = (ImageButton) view.findViewById(R.id.contactCallButton);
		messageButton = (ImageButton) view.findViewById(R.id.contactMessageButton);
	}

	public void bind(CommunicatorTouchObserver observer, boolean sip, boolean messages, String name,
			String email, Date date, int iconRes) {
		bind(observer, sip, messages, name, email, date, iconRes, 0, null);
	}

	/**
	 * iconRes -1 shows no type icon, a null date no date line, an unread count of 0 no count. The
	 * call button shows for a SIP contact, the message button for a messaging one.
	 */
	public void bind(CommunicatorTouchObserver observer, boolean sip, boolean messages, String name,
			String email, Date date, int iconRes, int unreadCount, Activity activity) {
		nameLabel.setText(name);
		emailLabel.setText(email);
		emailLabel.setVisibility(email == null || email.length() == 0 ? View.GONE : View.VISIBLE);
		if (date != null) {
			dateLabel.setText(DateFormat.getDateFormat(activity).format(date) + " "
					+ DateFormat.getTimeFormat(activity).format(date));
			dateLabel.setVisibility(View.VISIBLE);
		} else {
			dateLabel.setVisibility(View.GONE);
		}
		if (iconRes != -1) {
			typeImage.setImageResource(iconRes);
			typeImage.setVisibility(View.VISIBLE);
		} else {
			typeImage.setVisibility(View.INVISIBLE);
		}
		unreadLabel.setText(String.valueOf(unreadCount));
		unreadLabel.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
		callButton.setVisibility(sip ? View.VISIBLE : View.GONE);
		messageButton.setVisibility(messages ? View.VISIBLE : View.GONE);

		view.setOnClickListener(observer);
		view.setOnTouchListener(observer);
		callButton.setOnClickListener(observer);
		messageButton.setOnClickListener(observer);
	}

	/** Moves the row sideways back and forth, to show that it can be swiped. */
	public void startHint() {
		TranslateAnimation hint = new TranslateAnimation(0, view.getWidth() / 4f, 0, 0);
		hint.setDuration(600);
		hint.setRepeatMode(Animation.REVERSE);
		hint.setRepeatCount(Animation.INFINITE);
		view.startAnimation(hint);
	}

	public void stopHint() {
		view.clearAnimation();
	}
}
