package com.renmeno.sync;

/**
 * A worker thread which calls {@link ServerMessageHandler#resolveServerFromPin(String)} with
 * the given text after trimming surrounding whitespace.
 */
final class TrimmedCommandThread extends Thread {
    final ServerMessageHandler owner;
    final String pin;

    TrimmedCommandThread(ServerMessageHandler handler, String name, String pin) {
        super(name);
        owner = handler;
        this.pin = pin;
    }

    @Override
    public final void run() {
        // pin must not be null; leading and trailing whitespace is removed before the lookup.
        owner.resolveServerFromPin(pin.trim());
    }
}
