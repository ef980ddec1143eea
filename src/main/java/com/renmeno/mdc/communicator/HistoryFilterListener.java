package com.renmeno.mdc.communicator;

import android.view.View;

final class HistoryFilterListener implements View.OnClickListener {
    final CommunicatorHistory history;

    HistoryFilterListener(CommunicatorHistory communicatorHistory) {
        this.history = communicatorHistory;
    }

    public final void onClick(View view) {
        // Shows the messages only; the other two flags are cleared before refreshing.
        this.history.showMessages = true;
        this.history.showMissed = false;
        this.history.showAll = false;
        this.history.updateFilterButtons();
        this.history.refreshList();
    }
}
