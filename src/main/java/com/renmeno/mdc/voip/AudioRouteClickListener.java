/*
 * Click handler for the speaker button, whose behaviour depends on whether the SIP client reports
 * an active audio route.
 */
package com.renmeno.mdc.voip;

import android.view.View;

import ui.popup.route.AudioRouteMenu;

final class AudioRouteClickListener implements View.OnClickListener {
    final CallBaseActivity activity;
    final AudioRouteMenu routeMenu;

    AudioRouteClickListener(CallBaseActivity callBaseActivity, AudioRouteMenu menu) {
        activity = callBaseActivity;
        routeMenu = menu;
    }

    @Override
    public final void onClick(View view) {
        // With a route active there are three outputs to choose from, so a popup menu anchored at
        // the button is shown instead of a toggle.
        if (activity.getSip().isAudioRouteActive()) {
            routeMenu.show(view);
        } else {
            // Otherwise the button is a plain two-state toggle: the selected state is flipped
            // locally before the client toggles the speakerphone, and updateButtons resyncs it
            // from isSpeakerphoneOn on resume.
            view.setSelected(!view.isSelected());
            activity.getSip().toggleSpeakerphone();
        }
    }
}
