/*
 * Background thread that rejects the incoming call on the SIP client fetched directly from
 * MDService, since CallInActivity keeps no cached client.
 */
package com.renmeno.mdc.voip;

import com.renmeno.android.lib.ASipBase;
import com.renmeno.mdc.MDService;

final class RejectCallThread extends Thread {
    final DisconnectClickListener parent;

    RejectCallThread(DisconnectClickListener listener) {
        parent = listener;
    }

    @Override
    public final void run() {
        ((ASipBase) MDService.getInstance().getManager().getSipClient()).rejectCall();
    }
}
