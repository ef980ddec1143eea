/*
 * Click handler that passes every click to handleCommunicatorAction on the MDService manager,
 * without passing the clicked view or any state.
 */
package com.renmeno.mdc.communicator;

import android.view.View;

import com.renmeno.mdc.MDService;

final class MdServiceClickListener implements View.OnClickListener {
    final CommunicatorActivity activity;

    MdServiceClickListener(CommunicatorActivity communicatorActivity) {
        this.activity = communicatorActivity;
    }

    public final void onClick(View v) {
        MDService.getInstance().getManager().handleCommunicatorAction();
    }
}
