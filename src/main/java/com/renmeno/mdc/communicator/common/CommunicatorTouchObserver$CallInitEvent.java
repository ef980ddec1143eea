package com.renmeno.mdc.communicator.common;

/**
 * Asks for a call to user (a contact's id).
 */
public final class CommunicatorTouchObserver$CallInitEvent {
	public final String user;

	public CommunicatorTouchObserver$CallInitEvent(String user) {
		this.user = user;
	}
}
