/*
 * Clears the activity's progress HUD reference when the user cancels the HUD shown for broadcast
 * type 1001, so later code does not dismiss a cancelled HUD.
 */
package com.renmeno.mdc.voip;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final CallBaseReceiver parent;

    DialogCancelListener(CallBaseReceiver callBaseReceiver) {
        parent = callBaseReceiver;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        parent.activity.progressDialog = null;
    }
}
