package com.renmeno.mdc;

import android.view.View;

import com.renmeno.android.lib.common.ConnectionState;

/**
 * Click listener for positive choice in all of the MD activity dialogs.
 * 
 */
final class PositiveDialogClickListener implements View.OnClickListener {

	final MDActivity activity;
	final ConnectionState waitLock;

	/**
	 * Constructor for a positive dialog response handler.
	 * 
	 * @param mdActivity
	 *            MDActivity containing the dialog popup.
	 * 
	 * @param connectionState
	 *            ConnectionState dialog mutex or null.
	 */
	PositiveDialogClickListener(MDActivity mdActivity,
			ConnectionState connectionState) {
		activity = mdActivity;
		waitLock = connectionState;
	}

	/**
	 * Worker method to handle the positive dialog response. This sets the
	 * result on the dialog mutex if used and wakes its waiters, dismisses the
	 * popup and finishes the activity.
	 */
	@Override
	public final void onClick(View v) {
		// Result 1 records the positive choice, set under the lock so waiters woken by notifyAll
		// see it. Without a lock, only the dialog closes.
		if (waitLock != null) {
			synchronized (waitLock) {
				waitLock.setResult(1);
				waitLock.notifyAll();
			}
		}
		// The dialog is dismissed before its state is cleared and the activity finishes.
		activity.pushDialog.dialog.dismiss();
		MDActivity.clearDialogState(activity);
		activity.finish();
	}
}
