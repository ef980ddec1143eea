/*
 * Background thread that answers the incoming call on the SIP client, using the remote id held by
 * the CallInActivity behind its click listener, so the answer request does not run on the UI
 * thread.
 */
package com.renmeno.mdc.voip;

import com.renmeno.android.lib.ASipBase;
import com.renmeno.mdc.MDService;

final class AnswerCallThread extends Thread {
    final AnswerClickListener parent;

    AnswerCallThread(AnswerClickListener listener) {
        parent = listener;
    }

    @Override
    public final void run() {
        ((ASipBase) MDService.getInstance().getManager().getSipClient()).answerCall(parent.activity.remoteId);
    }
}
