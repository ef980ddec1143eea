/*
 * Builds a table from a State constant's ordinal to a fixed case number, CONNECTING 1 through
 * UNKNOWN 7, for switching on VPN state; any State constant not set below keeps 0.
 */
package com.renmeno.mdc;

import com.renmeno.android.lib.vpn.State;

final class VpnStateSwitchMap {

	/**
	 * Lookup array mapping State constants to switch case indices.
	 */
	static final int[] STATE_CASES = new int[State
			.values().length];
	static {
		// Each entry has its own try, so a State constant missing at run time throws
		// NoSuchFieldError that leaves only its slot at 0 while the others still fill.
		try {
			STATE_CASES[State.CONNECTING
					.ordinal()] = 1;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			STATE_CASES[State.DISCONNECTING
					.ordinal()] = 2;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			STATE_CASES[State.CANCELLED
					.ordinal()] = 3;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			STATE_CASES[State.CONNECTED
					.ordinal()] = 4;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			STATE_CASES[State.UNUSABLE
					.ordinal()] = 5;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			STATE_CASES[State.IDLE
					.ordinal()] = 6;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			STATE_CASES[State.UNKNOWN
					.ordinal()] = 7;
		} catch (final NoSuchFieldError ignored) {
		}
	}
}
