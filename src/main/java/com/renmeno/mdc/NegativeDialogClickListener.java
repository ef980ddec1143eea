package com.renmeno.mdc;

import android.view.View;

import com.renmeno.android.lib.common.ConnectionState;

/**
 * Click listener for negative choice in all of the MD activity dialogs.
 * 
 * @see PositiveDialogClickListener
 */
final class NegativeDialogClickListener implements View.OnClickListener {

	final MDActivity activity;
	final ConnectionState waitLock;

	/**
	 * Constructor for a negative dialog response handler.
	 * 
	 * @param mdActivity
	 *            MDActivity containing the dialog popup.
	 * 
	 * @param connectionState
	 *            ConnectionState dialog mutex or null.
	 */
	NegativeDialogClickListener(MDActivity mdActivity,
			ConnectionState connectionState) {
		activity = mdActivity;
		waitLock = connectionState;
	}

	/**
	 * @see PositiveDialogClickListener#onClick(View)
	 */
	@Override
	public final void onClick(View v) {
		if (waitLock != null) {
			synchronized (waitLock) {
				// Result 0 records the negative choice, the counterpart of the positive listener's
				// 1.
				waitLock.setResult(0);
				waitLock.notifyAll();
			}
		}
		// Same closing order as the positive listener: dismiss, clear the dialog state, then
		// finish.
		activity.pushDialog.dialog.dismiss();
		MDActivity.clearDialogState(activity);
		activity.finish();
	}
}
