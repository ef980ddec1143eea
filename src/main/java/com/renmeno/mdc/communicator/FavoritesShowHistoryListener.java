/*
 * Click handler that posts HistoryViewEvent(false, true) on the default EventBus and changes no
 * field itself; the registered subscribers handle the switch.
 */
package com.renmeno.mdc.communicator;

import android.view.View;

import de.greenrobot.event.EventBus;

final class FavoritesShowHistoryListener implements View.OnClickListener {
    final CommunicatorFavorits favorites;

    FavoritesShowHistoryListener(CommunicatorFavorits communicatorFavorits) {
        this.favorites = communicatorFavorits;
    }

    public final void onClick(View view) {
        EventBus.getDefault().post(new CommunicatorFavorits.HistoryViewEvent(false, true));
    }
}
