/*
 * Recycler adapter that shows the phonebook's filteredContacts, one contact row each, keyed by
 * dei, with no date and no icon. Binding the first row checks a stored tutorial flag. If the flag
 * is unset, it is set and a ShowSetupDialogRunnable is posted to that row, so it runs after the
 * row is laid out. FavoritesAdapter checks the same flag key.
 */
package com.renmeno.mdc.communicator;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renmeno.android.lib.AdminRemovalHandler;
import com.renmeno.contacts.ExtendedAddress;
import com.renmeno.mdc.communicator.common.CommunicatorTouchObserver;
import com.renmeno.mdc.communicator.common.ContactViewHolder;
import com.renmeno.mdc.support.R;

final class PhonebookAdapter extends RecyclerView.Adapter {
    final CommunicatorPhonebook phonebook;

    PhonebookAdapter(CommunicatorPhonebook communicatorPhonebook) {
        this.phonebook = communicatorPhonebook;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ContactViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.communicator_list_item, viewGroup, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContactViewHolder viewHolder = (ContactViewHolder) holder;
        // Every entry must be an ExtendedAddress, or the cast throws.
        ExtendedAddress extendedAddress = (ExtendedAddress) this.phonebook.filteredContacts.get(position);
        viewHolder.bind(new CommunicatorTouchObserver(extendedAddress.dei), extendedAddress.sip, extendedAddress.messages, extendedAddress.displayName, extendedAddress.email, null, -1);
        // The flag is written before the post, so binding row 0 again later does not post a second
        // time.
        if (position == 0) {
            AdminRemovalHandler repo = new AdminRemovalHandler(this.phonebook.getSherlockActivity());
            if (!repo.getBoolean("COMMUNICATOR_PHONEBOOK_TUTORIAL_STORAGE")) {
                repo.putBoolean("COMMUNICATOR_PHONEBOOK_TUTORIAL_STORAGE", true);
                viewHolder.itemView.post(new ShowSetupDialogRunnable(this, viewHolder));
            }
        }
    }

    @Override
    public final int getItemCount() {
        return this.phonebook.filteredContacts.size();
    }
}
