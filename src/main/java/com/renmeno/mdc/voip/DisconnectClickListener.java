/*
 * Reject button of the incoming-call screen: it starts a RejectCallThread and finishes the
 * activity at once without waiting for the rejection.
 */
package com.renmeno.mdc.voip;

import android.view.View;

final class DisconnectClickListener implements View.OnClickListener {
    final CallInActivity activity;

    DisconnectClickListener(CallInActivity callInActivity) {
        activity = callInActivity;
    }

    @Override
    public final void onClick(View view) {
        (new RejectCallThread(this)).start();
        activity.finish();
    }
}
