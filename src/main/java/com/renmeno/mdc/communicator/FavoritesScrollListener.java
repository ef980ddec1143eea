/*
 * Keeps the favorites header in step with the list: each vertical delta dy is added to the
 * adapter's headerOffset, and the new total is passed to setHeaderOffset. Nothing happens until a
 * header has been attached.
 */
package com.renmeno.mdc.communicator;

import android.support.v7.widget.RecyclerView;

final class FavoritesScrollListener extends RecyclerView.OnScrollListener {
    final FavoritesAdapter adapter;

    FavoritesScrollListener(FavoritesAdapter favoritesAdapter) {
        this.adapter = favoritesAdapter;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (this.adapter.header != null) {
            this.adapter.headerOffset = this.adapter.headerOffset + dy;
            this.adapter.setHeaderOffset(this.adapter.headerOffset);
        }
    }
}
