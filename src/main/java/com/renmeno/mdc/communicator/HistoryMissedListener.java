/*
 * Click handler that shows only missed entries. It sets showMissed and clears the other two flags
 * before updateFilterButtons and refreshList run, so the buttons and the list both read the new
 * flags.
 */
package com.renmeno.mdc.communicator;

import android.view.View;

final class HistoryMissedListener implements View.OnClickListener {
    final CommunicatorHistory history;

    HistoryMissedListener(CommunicatorHistory communicatorHistory) {
        this.history = communicatorHistory;
    }

    public final void onClick(View view) {
        this.history.showMissed = true;
        this.history.showAll = false;
        this.history.showMessages = false;
        this.history.updateFilterButtons();
        this.history.refreshList();
    }
}
