/*
 * Kinds of conversation event; the filter listeners post ConversationEventGetConversation wrapped
 * in a ConversationEvent.
 */
package com.renmeno.mdc.communicator;

public enum ConversationEventType {
    ConversationEventGetConversation,
    ConversationEventRefreshUI
}
