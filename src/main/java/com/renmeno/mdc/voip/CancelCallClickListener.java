/*
 * Cancel button of the answering progress dialog in CallInActivity: it clears the activity's
 * dialog reference and reports the call ended to the manager with code 9 and time 0, logging any
 * failure.
 */
package com.renmeno.mdc.voip;

import android.view.View;

import com.renmeno.location.Logger;
import com.renmeno.mdc.MDService;

final class CancelCallClickListener implements View.OnClickListener {
    final CallInActivity activity;

    CancelCallClickListener(CallInActivity callInActivity) {
        activity = callInActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.progressDialog = null;
        try {
            MDService.getInstance().getManager().callEnded(9, 0L);
        } catch (Exception e) {
            Logger.warning("CallInActivity showProgressDlg cancel", e);
        }
    }
}
