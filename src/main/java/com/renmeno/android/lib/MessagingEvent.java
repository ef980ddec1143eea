package com.renmeno.android.lib;

/**
 * Kinds of event reported by messaging, one value per event.
 */
public enum MessagingEvent
{
	MessagingEventNewMessage,
	MessagingEventInvalidID,
	MessagingEventPhonebookChanged,
	MessagingEventBlocked
}
