package com.renmeno.mdc;

import com.renmeno.android.lib.MessagingEvent;

/**
 * Only MessagingEventNewMessage maps to case 1; every other MessagingEvent stays 0.
 */
final class MessagingEventSwitchMap {

	/**
	 * Lookup array mapping MessagingEvent constants to switch case indices.
	 */
	static final int[] EVENT_CASES = new int[MessagingEvent
			.values().length];
	static {
		try {
			EVENT_CASES[MessagingEvent.MessagingEventNewMessage
					.ordinal()] = 1;
		} catch (final NoSuchFieldError ignored) {
		}
	}
}
