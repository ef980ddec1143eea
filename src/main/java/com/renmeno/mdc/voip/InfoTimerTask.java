package com.renmeno.mdc.voip;

import java.util.TimerTask;

/**
 * Runs on the Timer thread each second while the call information dialog is open.
 */
final class InfoTimerTask extends TimerTask {
    final InfoClickListener parent;

    InfoTimerTask(InfoClickListener listener) {
        parent = listener;
    }

    @Override
    public final void run() {
        parent.activity.runOnUiThread(new TimerUpdateRunnable(this));
    }
}
