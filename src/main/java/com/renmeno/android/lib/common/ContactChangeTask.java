package com.renmeno.android.lib.common;

import java.util.TimerTask;

/**
 * Reports a burst of address-book changes to the provider's listener, 2 s after the first one.
 */
final class ContactChangeTask extends TimerTask {
    final ContactBookProvider provider;

    ContactChangeTask(ContactBookProvider provider) {
        this.provider = provider;
    }

    @Override
    public final void run() {
        synchronized (provider) {
            provider.timerPending = false;
        }
        if (provider.listener != null) provider.listener.onChange();
    }
}
