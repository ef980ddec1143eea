/*
 * Receives the route picked in the audio route popup, applying it on a background AudioRouteThread
 * while the speaker button icon is updated at once on the UI thread.
 */
package com.renmeno.mdc.voip;

import com.renmeno.mdc.support.R;

import ui.popup.route.AudioRouteCallback;

final class AudioRouteListener implements AudioRouteCallback {
    final CallBaseActivity activity;

    AudioRouteListener(CallBaseActivity callBaseActivity) {
        activity = callBaseActivity;
    }

    @Override
    public final void onRouteSelected(int route) {
        (new AudioRouteThread(this, route)).start();
        // Route ids match the option ids 1, 2 and 3 registered in CallBaseActivity.onCreate; any
        // other id changes no icon.
        switch (route) {
        case 1: // bluetooth
            activity.speakerButton.setImageResource(R.drawable.call_bluetooth_selected);
            break;

        case 2: // speaker
            activity.speakerButton.setImageResource(R.drawable.call_speaker_selected);
            break;

        case 3: // earpiece
            activity.speakerButton.setImageResource(R.drawable.call_earpiece);
            break;

        default:
            break;
        }
    }
}
