package com.renmeno.mdc;

import android.os.AsyncTask;
import android.widget.Button;

import com.renmeno.mdc.communicator.common.BadgeView;
import com.renmeno.mdc.support.R;

/**
 * Task to set the count notice on the messaging button.
 * 
 */
final class MessagingBadgeTask extends AsyncTask {

	final MDActivity activity;
	
	/**
	 * Constructor for a messaging count notification task.
	 * 
	 * @param mdActivity
	 *            MDActivity instance containing the button to mark.
	 */
	MessagingBadgeTask(MDActivity mdActivity) {
		activity = mdActivity;
	}

	/**
	 * Worker method to gather the total count of messages and return it to the
	 * UI specific counter carrier.
	 */
	@Override
	protected final Object doInBackground(Object[] params) {
		// Runs on a background thread and only reads the button and its enabled flag.
		final Button button = (Button) activity
				.findViewById(R.id.messagingButton);
		// The count is unread plus pending messages. It is 0 when the button is missing or
		// disabled, or the service or manager is not ready.
		return button != null
				&& button.isEnabled()
				&& MDService.getInstance() != null
				&& MDService.getInstance().getManager() != null ? MDService
				.getInstance().getManager().getCommunicator().getUnreadMessageCount()
				+ MDService.getInstance().getManager().getCommunicator()
						.getPendingMessageCount() : 0;
	}

	/**
	 * Worker method to mark the messaging button with the count, or hide the
	 * mark if the count is zero.
	 */
	@Override
	protected final void onPostExecute(Object result) {
		// doInBackground always returns a boxed int, so this cast holds.
		final Integer number = (Integer) result;
		final Button button = (Button) activity
				.findViewById(R.id.messagingButton);
		if (button != null && button.isEnabled()) {
			BadgeView badge;
			// The badge is created once and kept in the button's tag; later runs reuse it.
			if (button.getTag() != null) {
				badge = (BadgeView) button.getTag();
			} else {
				badge = new BadgeView(activity, button);
				badge.setTextSize(15);
				badge.applyBadgeStyle();
				badge.setBadgeMargin(25);
				button.setTag(badge);
			}
			// A count of 0 hides the badge instead of showing "0".
			if (number.intValue() > 0) {
				badge.setText(String.valueOf(number.intValue()));
				badge.show();
			} else {
				badge.hide();
			}
		}
	}
}
