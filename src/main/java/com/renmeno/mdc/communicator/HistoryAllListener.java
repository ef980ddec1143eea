package com.renmeno.mdc.communicator;

import android.view.View;

final class HistoryAllListener implements View.OnClickListener {
    final CommunicatorHistory history;

    HistoryAllListener(CommunicatorHistory communicatorHistory) {
        this.history = communicatorHistory;
    }

    public final void onClick(View view) {
        // Shows all entries; missed and messages are cleared before the buttons and list refresh.
        this.history.showAll = true;
        this.history.showMissed = false;
        this.history.showMessages = false;
        this.history.updateFilterButtons();
        this.history.refreshList();
    }
}
