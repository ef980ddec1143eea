package com.renmeno.mdc.voip;

import java.util.TimerTask;

/**
 * With a Bluetooth headset present, moves the calling screen's audio to it: starts the headset
 * route, plays the status tone there and shows the route on the speaker button.
 */
final class CallingStatusTask extends TimerTask {
    final CallingActivity activity;

    CallingStatusTask(CallingActivity callingActivity) {
        activity = callingActivity;
    }

    @Override
    public final void run() {
        activity.getSip().startAudioRoute();
        activity.getSip().playSoundOnRoute(activity.callStatus, false);
        activity.runOnUiThread(() -> activity.updateButtons());
    }
}
