package com.renmeno.mdc;

import android.view.View;

import com.renmeno.sync.PendingAction;

/**
 * Click listener for message rows that runs the pending action.
 * 
 */
final class MessageRowClickListener implements View.OnClickListener {

	final MessageListAdapter adapter;
	final PendingAction message;

	/**
	 * Constructor for a message click handler.
	 * 
	 * @param messageAdapter
	 *            MessageListAdapter containing the message list.
	 * 
	 * @param pendingAction
	 *            PendingAction represented in a row of the
	 *            list.
	 */
	MessageRowClickListener(MessageListAdapter messageAdapter,
			PendingAction pendingAction) {
		adapter = messageAdapter;
		message = pendingAction;
	}

	/**
	 * Worker method to handle the click of a message row by running the
	 * pending action on a separate thread.
	 */
	@Override
	public final void onClick(View v) {
		// Both showProgress overloads are called in turn, the second with empty text. The action
		// then runs off the UI thread.
		ListViewActivity.showProgress(adapter.activity);
		ListViewActivity.showProgress(adapter.activity, "");
		final MessageRowThread messageThread = new MessageRowThread(this);
		// The thread dismisses the progress when the action returns.
		messageThread.start();
	}
}
