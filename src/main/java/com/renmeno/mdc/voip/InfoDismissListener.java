/*
 * Runs whenever the information dialog is dismissed, including by its own cancel, clearing the
 * activity's dialog field and stopping infoTimer so the next double tap opens a fresh dialog.
 */
package com.renmeno.mdc.voip;

import android.content.DialogInterface;

final class InfoDismissListener implements DialogInterface.OnDismissListener {
    final InfoClickListener parent;

    InfoDismissListener(InfoClickListener clickListener) {
        parent = clickListener;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        parent.activity.infoDialog = null;
        if (parent.activity.infoTimer != null) {
            parent.activity.infoTimer.cancel();
            parent.activity.infoTimer = null;
        }
    }
}
