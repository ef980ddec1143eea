/*
 * Positive button of the connecting dialog; it only clears the activity's reference so
 * showProgressDialog may open a new dialog later.
 */
package com.renmeno.mdc.voip;

import android.view.View;

final class ProgressDismissClickListener implements View.OnClickListener {
    final CallActivity activity;

    ProgressDismissClickListener(CallActivity callActivity) {
        activity = callActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.connectingDialog = null;
    }
}
