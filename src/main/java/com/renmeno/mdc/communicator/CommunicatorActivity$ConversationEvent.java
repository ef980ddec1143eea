package com.renmeno.mdc.communicator;

/**
 * Carries only a type. It is posted on EventBus and routed to the background or main-thread
 * handler depending on that type.
 */
final class CommunicatorActivity$ConversationEvent {
	public ConversationEventType type;

	public CommunicatorActivity$ConversationEvent(ConversationEventType type) {
		this.type = type;
	}
}
