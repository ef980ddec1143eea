package com.renmeno.contacts;

import com.renmeno.error.ApiException;

/** Plays the new-message sound. */
final class SoundThread extends Thread {
	/** main messaging container. */
	final MessagingContainer container;

	/**
	 * Bind to sound thread instance.
	 * 
	 * @param container, main messaging container.
	 * @param name, thread name.
	 */
	SoundThread(MessagingContainer container, String name) {
		// Runs on its own thread so the transport does not wait for the sound. Failures are
		// ignored.
		super(name);
		this.container = container;
	}

	@Override
	public final void run() {
		try {
			this.container.uiListener.playMessageSound();
		} catch (ApiException e) {
			// ignore
		}
	}
}
