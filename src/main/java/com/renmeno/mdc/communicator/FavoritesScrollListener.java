package com.renmeno.mdc.communicator;

import android.support.v7.widget.RecyclerView;

final class FavoritesScrollListener extends RecyclerView.OnScrollListener {
    final FavoritesAdapter favorites;

    FavoritesScrollListener(FavoritesAdapter favoritesAdapter) {
        this.favorites = favoritesAdapter;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (this.favorites.header != null) {
            // headerOffset accumulates vertical scroll once a header exists. Example: scrolls of
            // 10, 10 and 10 px give 30, which moves the header 15 px.
            this.favorites.headerOffset = this.favorites.headerOffset + dy;
            this.favorites.setHeaderOffset((float) this.favorites.headerOffset);
        }
    }
}
