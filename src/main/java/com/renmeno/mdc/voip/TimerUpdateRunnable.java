package com.renmeno.mdc.voip;

final class TimerUpdateRunnable implements Runnable {
    final InfoTimerTask parent;

    TimerUpdateRunnable(InfoTimerTask infoTask) {
        parent = infoTask;
    }

    @Override
    public final void run() {
        // Runs on the UI thread each second, refreshing the detail text with the local number. A
        // tick queued before the dialog was dismissed finds no dialog and does nothing.
        if (parent.parent.activity.infoDialog != null)
            parent.parent.activity.infoDialog.detailView.setText(parent.parent.activity.getSip().getCallInfo());
    }
}
