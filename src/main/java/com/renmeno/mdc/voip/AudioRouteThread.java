/*
 * Background thread that switches the SIP client's audio output to the chosen route and, when a
 * call status is set, replays that status sound on the new route.
 */
package com.renmeno.mdc.voip;

final class AudioRouteThread extends Thread {
    final AudioRouteListener parent;
    final int route;

    AudioRouteThread(AudioRouteListener listener, int routeId) {
        parent = listener;
        route = routeId;
    }

    @Override
    public final void run() {
        // Starts false and stays false only for route 1; route 2, route 3 through its
        // fall-through, and any unknown id set it true.
        boolean isSpeakerphoneOn = false;
        switch (route) {
        case 1: // bluetooth
            parent.activity.getSip().startAudioRoute();
            break;

        case 2: // speaker
            parent.activity.getSip().setSpeakerphone(true);
            isSpeakerphoneOn = true;
            break;

        case 3: // earpiece
            parent.activity.getSip().setSpeakerphone(false);
            // falls through
        default:
            isSpeakerphoneOn = true;
            break;
        }

        // callStatus keeps its constructor value -1 unless CallingActivity set it from its intent,
        // so only the outgoing-call screen replays a sound here.
        if (parent.activity.callStatus != -1) {
            parent.activity.getSip().playSoundOnRoute(parent.activity.callStatus, isSpeakerphoneOn);
        }
    }
}
