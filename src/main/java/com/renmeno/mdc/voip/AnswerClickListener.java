/*
 * Click handler for the answer button: it first shows the activity's answering progress dialog,
 * then starts an AnswerCallThread so the UI thread does not block on answering.
 */
package com.renmeno.mdc.voip;

import android.view.View;

final class AnswerClickListener implements View.OnClickListener {
    final CallInActivity activity;

    AnswerClickListener(CallInActivity callInActivity) {
        activity = callInActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.showProgressDialog();
        (new AnswerCallThread(this)).start();
    }
}
