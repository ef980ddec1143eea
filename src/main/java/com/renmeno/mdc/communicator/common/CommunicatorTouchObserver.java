package com.renmeno.mdc.communicator.common;

import android.view.MotionEvent;
import android.view.View;

import com.renmeno.mdc.support.R;

import de.greenrobot.event.EventBus;

/**
 * Gestures on one contact or conversation row: a tap opens the conversation, a sideways swipe or
 * the message button opens its messages only, and the call button starts a call.
 */
public class CommunicatorTouchObserver implements View.OnClickListener, View.OnTouchListener {
	/** Asks the hub to open the conversation with contact; fromSwipe shows its messages only. */
	public static class HistoryInitEvent {
		public final String contact;
		public final boolean fromSwipe;

		public HistoryInitEvent(String contact, boolean fromSwipe) {
			this.contact = contact;
			this.fromSwipe = fromSwipe;
		}
	}

	/**
	 * Asks for a call to user (a contact's id).
	 */
	public static final class CallInitEvent {
		public final String user;

		public CallInitEvent(String user) {
			this.user = user;
		}
	}

	/**
	 * The call set-up status for user: 1 ringing, 2 busy, 7 denied or invalid id, 9 cancelled, else
	 * failed.
	 */
	public static final class CallInitStatusEvent {
		public final String user;
		public final int status;

		public CallInitStatusEvent(String user, int status) {
			this.user = user;
			this.status = status;
		}
	}

	private final String id;
	private float downX;

	public CommunicatorTouchObserver(String id) {
		this.id = id;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.contactCallButton) {
			EventBus.getDefault().post(new CallInitEvent(id));
		} else {
			EventBus.getDefault().post(new HistoryInitEvent(id, v.getId() == R.id.contactMessageButton));
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			// A move of more than a third of the row's width is a swipe and no tap.
			if (Math.abs(event.getX() - downX) > v.getWidth() / 3) {
				v.setPressed(false);
				EventBus.getDefault().post(new HistoryInitEvent(id, true));
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}
}
