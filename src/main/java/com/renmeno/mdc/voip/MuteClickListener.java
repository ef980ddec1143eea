/*
 * Mute button handler that flips the button's selected state locally and toggles mute on the SIP
 * client; updateButtons resyncs it from isMuted on resume.
 */
package com.renmeno.mdc.voip;

import android.view.View;

final class MuteClickListener implements View.OnClickListener {
    final CallBaseActivity activity;

    MuteClickListener(CallBaseActivity callBaseActivity) {
        activity = callBaseActivity;
    }

    @Override
    public final void onClick(View view) {
        view.setSelected(!view.isSelected());
        activity.getSip().toggleMute();
    }
}
