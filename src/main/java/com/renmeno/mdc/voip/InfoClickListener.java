/*
 * Opens or closes the call information dialog on a double tap of the contact image, refreshing it
 * through a per-second InfoTimerTask.
 */
package com.renmeno.mdc.voip;

import android.view.View;

import com.renmeno.mdc.dialog.MessageDialog;

import java.util.Timer;

final class InfoClickListener implements View.OnClickListener {
    final CallActivity activity;
    long lastClickTime;

    InfoClickListener(CallActivity callActivity) {
        activity = callActivity;
        lastClickTime = 0;
    }

    @Override
    public final void onClick(View view) {
        long currentTime = System.currentTimeMillis();
        // Two clicks less than 300 ms apart count as a double tap: clicks at 1000 and 1200 ms give
        // 200 < 300 and toggle the dialog, while 1000 then 1500 gives 500 and does nothing.
        if (currentTime - lastClickTime < 300L) // 0.3 sec
            if (activity.infoTimer == null) {
                activity.infoDialog = MessageDialog.showMessage(activity, "Call Information", "");
                activity.infoDialog.setDismissable(true);
                activity.infoDialog.dialog.setOnDismissListener(new InfoDismissListener(this));
                InfoTimerTask infoTask = new InfoTimerTask(this);
                activity.infoTimer = new Timer();
                activity.infoTimer.schedule(infoTask, 0, 1000);
            } else {
                if (activity.infoTimer != null) {
                    activity.infoTimer.cancel();
                    activity.infoTimer = null;
                }
                if (activity.infoDialog != null) {
                    activity.infoDialog.dialog.cancel();
                    activity.infoDialog = null;
                }
            }
        // Updated on every click, so a third quick click after a toggle counts as another double
        // tap.
        lastClickTime = currentTime;
    }
}
