/*
 * Click handler for the outgoing-call disconnect button that delegates to CallingActivity.hangUp,
 * the same path the back key takes.
 */
package com.renmeno.mdc.voip;

import android.view.View;

final class CallingHangUpClickListener implements View.OnClickListener {
    final CallingActivity activity;

    CallingHangUpClickListener(CallingActivity callingActivity) {
        activity = callingActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.hangUp();
    }
}
