package com.renmeno.mdc;

import com.renmeno.android.lib.MessagingEvent;

/**
 * Only MessagingEventNewMessage maps to case 1; every other MessagingEvent stays 0.
 */
final class MessagingEventSwitchMap {

	/**
	 * Lookup array mapping MessagingEvent constants to switch case indices.
	 */
	static final int[] $SwitchMap$com$renmeno$android$lib$Type = new int[MessagingEvent
			.values().length];
	static {
		try {
			$SwitchMap$com$renmeno$android$lib$Type[MessagingEvent.MessagingEventNewMessage
					.ordinal()] = 1;
		} catch (final NoSuchFieldError ignored) {
		}
	}
}
