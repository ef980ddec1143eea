package com.renmeno.mdc.communicator;

import android.view.View;

final class ReconnectListener implements View.OnClickListener {
    final LoadConversationRunnable runnable;

    ReconnectListener(LoadConversationRunnable loadConversationRunnable) {
        this.runnable = loadConversationRunnable;
    }

    /**
     * Stops the hint started by LoadConversationRunnable, then calls b on favorites.tutorial.
     */
    public final void onClick(View v) {
        this.runnable.holder.stopHint();
        this.runnable.owner.favorites.tutorial.b();
    }
}
