/*
 * Background thread that ends the connected call through the SIP client with code 1, reached via
 * its click listener's activity; API errors are logged rather than thrown.
 */
package com.renmeno.mdc.voip;

import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;

final class HangUpThread extends Thread {
    final HangUpClickListener parent;

    HangUpThread(HangUpClickListener listener) {
        parent = listener;
    }

    @Override
    public final void run() {
        try {
        	parent.activity.getSip().endCall(1);
        }
        catch(ApiException e) {
            Logger.warning("disconnectButton.onClick hangUp", e);
        }
    }
}
