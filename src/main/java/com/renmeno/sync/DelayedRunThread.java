/*
 * Carries the force flag and retry count into runDelayedSync on a thread with the given name, so
 * the sync runs outside the caller's thread.
 */
package com.renmeno.sync;

/**
 * A worker thread which calls {@link ServerMessageHandler#runDelayedSync(boolean, int)}.
 */
final class DelayedRunThread extends Thread {
    final ServerMessageHandler owner;
    final boolean forceSync;
    final int retryCount;

    DelayedRunThread(ServerMessageHandler handler, String name, boolean forceSyncFlag,
            int retryCount) {
        super(name);
        owner = handler;
        forceSync = forceSyncFlag;
        this.retryCount = retryCount;
    }

    @Override
    public final void run() {
        owner.runDelayedSync(forceSync, retryCount);
    }

}
