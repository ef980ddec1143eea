package com.renmeno.mdc.communicator.common;

/**
 * The call set-up status for user: 1 ringing, 2 busy, 7 denied or invalid id, 9 cancelled, else
 * failed.
 */
public final class CommunicatorTouchObserver$CallInitStatusEvent {
	public final String user;
	public final int status;

	public CommunicatorTouchObserver$CallInitStatusEvent(String user, int status) {
		this.user = user;
		this.status = status;
	}
}
