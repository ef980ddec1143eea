/*
 * Click handler that turns messages on and calls off, updates the filter buttons, then posts a
 * get-conversation event; the flags are set before the post so the reload sees them.
 */
package com.renmeno.mdc.communicator;

import android.view.View;

import de.greenrobot.event.EventBus;

final class ShowConversationsListener implements View.OnClickListener {
    final CommunicatorActivity activity;

    ShowConversationsListener(CommunicatorActivity communicatorActivity) {
        this.activity = communicatorActivity;
    }

    public final void onClick(View v) {
        this.activity.showMessages = true;
        this.activity.showCalls = false;
        this.activity.updateFilterButtons();
        EventBus.getDefault().post(new CommunicatorActivity.ConversationEvent(ConversationEventType.ConversationEventGetConversation));
    }
}
