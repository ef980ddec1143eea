/*
 * Posts a stored event to the default EventBus when the timer fires, which makes a failed refresh
 * run again.
 */
package com.renmeno.mdc.communicator;

import java.util.TimerTask;

import de.greenrobot.event.EventBus;

final class DelayedPostTask extends TimerTask {
	final CommunicatorTabs tabs;
	final Object event;

	DelayedPostTask(CommunicatorTabs tabs, Object event) {
		this.tabs = tabs;
		this.event = event;
	}

	@Override
	public final void run() {
		EventBus.getDefault().post(event);
	}
}
