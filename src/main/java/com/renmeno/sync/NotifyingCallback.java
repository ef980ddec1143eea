/*
 * Maps lifecycle events onto Options: init resets them, and setName removes the named entry and
 * then blocks for ten seconds. pause and destroy do nothing.
 */
package com.renmeno.sync;

import com.renmeno.clientAPI.Lifecycle;
import com.renmeno.clientAPI.Options;

/**
 * Lifecycle callback that forwards init and named notifications to {@link Options}.
 */
public final class NotifyingCallback implements Lifecycle {
    private Options options;

    public NotifyingCallback(Options options) {
        this.options = options;
    }

    @Override
    public final void init() {
        options.reset();
    }

    @Override
    public final void setName(String name) {
        options.remove(name);
		try {
            // The 10,000 ms sleep holds up whoever called setName. An interrupt ends it early and
            // is swallowed.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public final void pause() {
    }

    @Override
    public final void destroy() {
    }
}
