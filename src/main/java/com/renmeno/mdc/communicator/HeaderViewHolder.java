/*
 * Holder for the favorites header row; it adds nothing to ContactViewHolder, and FavoritesAdapter
 * binds nothing to it.
 */
package com.renmeno.mdc.communicator;

import android.view.View;

import com.renmeno.mdc.communicator.common.ContactViewHolder;

final class HeaderViewHolder extends ContactViewHolder {
    public HeaderViewHolder(View view) {
        super(view);
    }
}
