/*
 * Opens the tab activity's calling confirm dialog when run on the UI thread.
 */
package com.renmeno.mdc.communicator;

final class ShowDialogRunnable implements Runnable {
	final CommunicatorTabs tabs;

	ShowDialogRunnable(CommunicatorTabs tabs) {
		this.tabs = tabs;
	}

	@Override
	public final void run() {
		tabs.showConfirmDialog();
	}
}
