/*
 * Per-second UI update for the connected call, run on the UI thread for SignalUpdateTask: it
 * writes the call duration to the timer view, resets qualityLevel and the quality bar images when
 * it is nonzero, and closes the connecting dialog.
 */
package com.renmeno.mdc.voip;

import android.widget.ImageView;

import com.renmeno.android.lib.ASipBase;
import com.renmeno.mdc.support.R;

final class UpdateUiRunnable implements Runnable {
    final SignalUpdateTask task;

    UpdateUiRunnable(SignalUpdateTask signalTask) {
        task = signalTask;
    }

    @Override
    public final void run() {
        task.activity.callTimeView.setText(task.activity.getSip().getCallDuration());
        task.activity.getSip();
        ASipBase.getDefaultGain();
        if (task.activity.qualityLevel != 0) {
            task.activity.qualityLevel = 0;
            for (int i = 0; i < task.qualityViews.size(); i++)
                if (i < 0)
                    ((ImageView) task.qualityViews.get(i)).setImageResource(R.drawable.signal_active);
                else
                    ((ImageView) task.qualityViews.get(i)).setImageResource(R.drawable.signal_inactive);
        }
        task.activity.getSip().isOnHold();
        // Runs every tick; once connectingDialog is null the call does nothing, so only the first
        // tick after a dialog is shown closes it.
        task.activity.dismissProgressDialog();
    }
}
