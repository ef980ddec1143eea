package com.renmeno.mdc;

import com.renmeno.android.lib.vpn.State;

/**
 * Maps each State to a fixed case number from 1 to 7, indexed by ordinal. Any State not listed
 * keeps 0.
 */
final class VpnStateSwitchMap {

	/**
	 * Lookup array mapping State constants to switch case indices.
	 */
	static final int[] $SwitchMap$com$renmeno$android$lib$vpn$State = new int[State
			.values().length];
	static {
		// Each entry is set in its own try, so a State constant missing at run time skips only
		// that entry.
		try {
			$SwitchMap$com$renmeno$android$lib$vpn$State[State.CONNECTING
					.ordinal()] = 1;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$renmeno$android$lib$vpn$State[State.DISCONNECTING
					.ordinal()] = 2;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$renmeno$android$lib$vpn$State[State.CANCELLED
					.ordinal()] = 3;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$renmeno$android$lib$vpn$State[State.CONNECTED
					.ordinal()] = 4;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$renmeno$android$lib$vpn$State[State.UNUSABLE
					.ordinal()] = 5;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$renmeno$android$lib$vpn$State[State.IDLE
					.ordinal()] = 6;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$renmeno$android$lib$vpn$State[State.UNKNOWN
					.ordinal()] = 7;
		} catch (final NoSuchFieldError ignored) {
		}
	}
}
