package com.renmeno.mdc.communicator;

import android.view.View;

final class HistoryCombinedListener implements View.OnClickListener {
    final CommunicatorHistory history;

    HistoryCombinedListener(CommunicatorHistory communicatorHistory) {
        this.history = communicatorHistory;
    }

    public final void onClick(View view) {
        // The only button that sets both all and missed; messages stays off.
        this.history.showMissed = true;
        this.history.showAll = true;
        this.history.showMessages = false;
        this.history.updateFilterButtons();
        this.history.refreshList();
    }
}
