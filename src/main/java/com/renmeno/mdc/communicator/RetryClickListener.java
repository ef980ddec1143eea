/*
 * On click, calls the communicator's handleCommunicatorAction(). It is attached with the cancel
 * label of the calling dialog in CommunicatorTabs.
 */
package com.renmeno.mdc.communicator;

import android.view.View;

import com.renmeno.mdc.MDService;

final class RetryClickListener implements View.OnClickListener {
	final CommunicatorTabs tabs;

	RetryClickListener(CommunicatorTabs tabs) {
		this.tabs = tabs;
	}

	@Override
	public final void onClick(View view) {
		MDService.getInstance().getCommunicator().handleCommunicatorAction();
	}
}
