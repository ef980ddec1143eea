/*
 * Click handler that turns calls on and messages off, updates the filter buttons, then posts a
 * get-conversation event; the flags are set before the post so the reload sees them.
 */
package com.renmeno.mdc.communicator;

import android.view.View;

import de.greenrobot.event.EventBus;

final class ShowPhonebookListener implements View.OnClickListener {
    final CommunicatorActivity activity;

    ShowPhonebookListener(CommunicatorActivity communicatorActivity) {
        this.activity = communicatorActivity;
    }

    public final void onClick(View v) {
        this.activity.showCalls = true;
        this.activity.showMessages = false;
        this.activity.updateFilterButtons();
        EventBus.getDefault().post(new CommunicatorActivity.ConversationEvent(ConversationEventType.ConversationEventGetConversation));
    }
}
