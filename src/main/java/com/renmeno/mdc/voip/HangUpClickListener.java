package com.renmeno.mdc.voip;

import android.view.View;

final class HangUpClickListener implements View.OnClickListener {
    final CallActivity activity;

    HangUpClickListener(CallActivity callActivity) {
        activity = callActivity;
    }

    @Override
    public final void onClick(View view) {
        // The end of call broadcasts type 1000, which closes this screen.
        (new HangUpThread(this)).start();
    }
}
