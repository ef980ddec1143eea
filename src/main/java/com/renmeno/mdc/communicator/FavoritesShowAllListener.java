/*
 * Click handler that posts HistoryViewEvent(true, false) on the default EventBus and changes no
 * field itself; the registered subscribers handle the switch.
 */
package com.renmeno.mdc.communicator;

import android.view.View;

import de.greenrobot.event.EventBus;

final class FavoritesShowAllListener implements View.OnClickListener {
    final CommunicatorFavorits favorites;

    FavoritesShowAllListener(CommunicatorFavorits communicatorFavorits) {
        this.favorites = communicatorFavorits;
    }

    public final void onClick(View view) {
        EventBus.getDefault().post(new CommunicatorFavorits.HistoryViewEvent(true, false));
    }
}
