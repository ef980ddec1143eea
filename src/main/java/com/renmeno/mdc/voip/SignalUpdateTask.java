/*
 * Timer task for the connected call that runs on the Timer thread each second and posts an
 * UpdateUiRunnable to the UI thread, where views may be changed.
 */
package com.renmeno.mdc.voip;

import java.util.ArrayList;
import java.util.TimerTask;

final class SignalUpdateTask extends TimerTask {
    final CallActivity activity;
    final ArrayList qualityViews;

    SignalUpdateTask(CallActivity callActivity, ArrayList list) {
        activity = callActivity;
        qualityViews = list;
    }

    @Override
    public final void run() {
        activity.runOnUiThread(new UpdateUiRunnable(this));
    }
}
