/*
 * On each update, scrolls the activity's message list to position 0, jumping during the initial
 * load and animating afterwards, then reloads the conversation.
 */
package com.renmeno.mdc.communicator;

import com.renmeno.mdc.communicator.common.UpdateListener;

final class ActivityRefreshListener implements
		UpdateListener {
	final CommunicatorActivity activity;

	ActivityRefreshListener(CommunicatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onUpdate() {
		if (activity.initialLoad) {
			activity.messagesView.scrollToPosition(0);
		} else {
			activity.messagesView.smoothScrollToPosition(0);
		}
		activity.loadConversation();
	}
}
