package com.renmeno.mdc;

import com.renmeno.android.lib.Type;

/**
 * Only MessagingEventNewMessage maps to case 1; every other Type stays 0.
 */
final class MessagingEventSwitchMap {

	/**
	 * Lookup array mapping Type constants to switch case indices.
	 */
	static final int[] $SwitchMap$com$renmeno$android$lib$Type = new int[Type
			.values().length];
	static {
		try {
			$SwitchMap$com$renmeno$android$lib$Type[Type.MessagingEventNewMessage
					.ordinal()] = 1;
		} catch (final NoSuchFieldError ignored) {
		}
	}
}
