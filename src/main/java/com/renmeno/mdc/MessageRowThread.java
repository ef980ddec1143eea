package com.renmeno.mdc;

/**
 * Thread object to run a pending action.
 * 
 */
final class MessageRowThread extends Thread {

	final MessageRowClickListener clickListener;

	/**
	 * Constructor for a message thread.
	 * 
	 * @param listener
	 *            MessageRowClickListener holding the pending action.
	 */
	MessageRowThread(MessageRowClickListener listener) {
		super();
		clickListener = listener;
	}

	/**
	 * Worker method to run the pending action and dismiss the progress.
	 */
	@Override
	public final void run() {
		// dismissProgress runs only when execute returns normally.
		clickListener.message.execute();
		clickListener.adapter.activity.dismissProgress();
	}
}
