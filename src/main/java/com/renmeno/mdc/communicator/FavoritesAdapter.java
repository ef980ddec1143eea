/*
 * Recycler adapter for the favorites list: a parallax header in row 0, then one row per favorite
 * contact or group. attachHeader must run before rows are created. It wraps the header view in a
 * ClippedLayout and registers a FavoritesScrollListener, which adds each scroll delta to
 * headerOffset and calls setHeaderOffset. Binding the first favorite posts a tutorial hint only
 * while a stored flag is unset, and the flag is set at that moment.
 */
package com.renmeno.mdc.communicator;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.renmeno.android.lib.AdminRemovalHandler;
import com.renmeno.contacts.Address;
import com.renmeno.contacts.ExtendedAddress;
import com.renmeno.contacts.Group;
import com.renmeno.mdc.communicator.common.CommunicatorTouchObserver;
import com.renmeno.mdc.communicator.common.ContactViewHolder;
import com.renmeno.mdc.support.R;

final class FavoritesAdapter extends RecyclerView.Adapter {
    /**
     * Set by attachHeader; onCreateViewHolder wraps it in the header holder, so it must not be
     * null by then.
     */
    ClippedLayout header;
    /**
     * Accumulated vertical scroll in pixels; the header itself moves by half of it.
     */
    int headerOffset;
    final CommunicatorFavorits favorites;

    FavoritesAdapter(CommunicatorFavorits communicatorFavorits) {
        this.favorites = communicatorFavorits;
    }

    // Position 0 is the header, position 1 the first list entry.
    @Override
    public final int getItemViewType(int position) {
        // Row 1 gets its own type (3) although it inflates the same layout as later rows, so
        // creating it can resync headerOffset. Example: positions 0, 1, 2 give types 2, 3, 1.
        if (position == 1) {
            return 3;
        }
        if (position == 0) {
            return 2;
        }
        return 1;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 2) {
            return new HeaderViewHolder(this.header);
        }
        // When row 1 is created, row 0's holder, if it is still laid out, gives the true scroll:
        // its top goes negative as the list scrolls, so -top is the distance. Example: a top of
        // -40 sets headerOffset to 40 and moves the header by 20.
        if (viewType == 3 && this.favorites.recyclerView != null) {
            RecyclerView.ViewHolder holder = this.favorites.recyclerView.findViewHolderForAdapterPosition(0);
            if (holder != null) {
                setHeaderOffset(-holder.itemView.getTop());
                this.headerOffset = -holder.itemView.getTop();
            }
        }
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.communicator_list_item, viewGroup, false);
        return new ContactViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContactViewHolder viewHolder = (ContactViewHolder) holder;
        // Row 0 is the header and gets nothing bound. List rows are shifted by one, so position 3
        // reads favorits index 2.
        if (position != 0) {
            int pos = position - 1;
            String name;
            Object object = this.favorites.favorits.get(pos);
            // Contacts pass their dei, their sip and messages flags and their e-mail; groups pass
            // their uuid, sip false, messages true and an empty e-mail. Both pass no date and -1
            // for no icon.
            if (object instanceof Address) {
                ExtendedAddress address = (ExtendedAddress) object;
                name = address.displayName;
                viewHolder.bind(new CommunicatorTouchObserver(address.dei), address.sip, address.messages, name, address.email, null, -1);
            } else if (object instanceof Group) {
                Group group = (Group) object;
                name = group.groupName;
                viewHolder.bind(new CommunicatorTouchObserver(group.groupUuid), false, true, name, "", null, -1);
            }
            // Only the first favorite can start the tutorial. PhonebookAdapter checks the same
            // flag key, so when both read the same storage, whichever list binds its first row
            // first shows its hint and the other does not.
            if (pos == 0) {
                AdminRemovalHandler repo = new AdminRemovalHandler(this.favorites.getSherlockActivity());
                if (!repo.getBoolean("COMMUNICATOR_PHONEBOOK_TUTORIAL_STORAGE")) {
                    repo.putBoolean("COMMUNICATOR_PHONEBOOK_TUTORIAL_STORAGE", true);
                    // Posting delays the tutorial until this row has been laid out and attached.
                    viewHolder.itemView.post(new LoadConversationRunnable(this, viewHolder));
                }
            }
        }
    }

    @Override
    public final int getItemCount() {
        // Plus one for the header row, so an empty favorites list still shows the header.
        return this.favorites.favorits.size() + 1;
    }

    public final void attachHeader(View headerView) {
        this.header = new ClippedLayout(headerView.getContext());
        this.header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.header.addView(headerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // recyclerView must already be set when this is called.
        this.favorites.recyclerView.addOnScrollListener(new FavoritesScrollListener(this));
    }

    // The header moves at half the scroll distance.
    @SuppressLint("NewApi")
    public final void setHeaderOffset(float offset) {
        // Example: 60 pixels of scroll translate the header by 30 and extend its clip by 30.
        float realOffset = offset * 0.5f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.header.setTranslationY(realOffset);
        } else {
            // setTranslationY needs Honeycomb or later. On older versions a zero-length animation
            // that is kept after it ends draws the header at the same shifted place.
            TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, realOffset, realOffset);
            animation.setFillAfter(true);
            animation.setDuration(0);
            this.header.startAnimation(animation);
        }
        // The clip extends below the header by the same amount it moved, rounded to whole pixels.
        this.header.setClipHeight(Math.round(realOffset));
    }
}
