/*
 * Cancel button of the connecting dialog: it clears the dialog reference and triggers the
 * disconnect button's click handler, so cancelling goes through the normal hang-up path.
 */
package com.renmeno.mdc.voip;

import android.view.View;

final class ProgressCancelClickListener implements View.OnClickListener {
    final CallActivity activity;

    ProgressCancelClickListener(CallActivity callActivity) {
        activity = callActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.connectingDialog = null;
        activity.disconnectButton.performClick();
    }
}
