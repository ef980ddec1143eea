package com.renmeno.mdc.communicator;

import com.renmeno.sync.AppConfig;
import com.renmeno.mdc.communicator.common.ContactViewHolder;

final class LoadConversationRunnable implements Runnable {
    final ContactViewHolder holder;
    final FavoritesAdapter owner;

    LoadConversationRunnable(FavoritesAdapter favoritesAdapter, ContactViewHolder contactViewHolder) {
        this.owner = favoritesAdapter;
        this.holder = contactViewHolder;
    }

    /**
     * Builds the tutorial from the AppConfig title, message and button label, and keeps the result
     * in favorites.tutorial for ReconnectListener. It then starts this row's hint.
     */
    public final void run() {
        this.owner.favorites.tutorial = new com.b.a.a.y(this.owner.favorites.getSherlockActivity()).a(new com.b.a.a.a.c(this.holder.itemView)).a(AppConfig.getInstance().phonebookTutorialTitle).b(AppConfig.getInstance().phonebookTutorialMessage).c(AppConfig.getInstance().tutorialButtonLabel).a(new ReconnectListener(this)).b().a();
        this.holder.startHint();
    }
}
