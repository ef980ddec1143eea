package com.renmeno.sync;

/**
 * A worker thread which calls {@link ServerMessageHandler#resolveServerFromPin(String)} with
 * the given text after trimming surrounding whitespace.
 */
final class TrimmedCommandThread extends Thread {
    final ServerMessageHandler owner;
    final String command;

    TrimmedCommandThread(ServerMessageHandler handler, String name, String command) {
        super(name);
        owner = handler;
        this.command = command;
    }

    @Override
    public final void run() {
        // command must not be null; leading and trailing whitespace is removed before the lookup.
        owner.resolveServerFromPin(command.trim());
    }
}
