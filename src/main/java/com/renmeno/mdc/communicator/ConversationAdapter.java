/*
 * Recycler adapter that shows a conversation's mixed call and message entries from the activity's
 * shared items list as chat bubbles. Each row inflates the communication list item layout into a
 * ConversationViewHolder, and onBindViewHolder chooses a status icon, an optional sender name and
 * a side before calling bind. The row count reads the same list, so the activity has to notify the
 * adapter after it changes items.
 */
package com.renmeno.mdc.communicator;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renmeno.contacts.Address;
import com.renmeno.contacts.CallLogInfo;
import com.renmeno.contacts.Message2;
import com.renmeno.mdc.support.R;

final class ConversationAdapter extends RecyclerView.Adapter {
    final CommunicatorActivity activity;

    ConversationAdapter(CommunicatorActivity communicatorActivity) {
        this.activity = communicatorActivity;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ConversationViewHolder(this.activity, LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.communicator_communication_list_item, viewGroup, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Example of the reversed read below: with 5 items, position 0 reads index 4 and position
        // 4 reads index 0.
        ConversationViewHolder viewHolder = (ConversationViewHolder) holder;
        // Items are shown newest last, so the list is read from the end.
        Object object = this.activity.items.get(this.activity.items.size() - position - 1);
        int imageId;
        String name;
        if (object instanceof CallLogInfo) {
            CallLogInfo call = (CallLogInfo) object;
            // -1 means no icon, and bind then hides the status image. Initiator 1 gets the
            // outbound icon, initiator 2 gets inbound when endState is 1 and missed otherwise, and
            // any other initiator keeps -1.
            imageId = -1;
            if (call.callInitiator == 1) {
                imageId = R.drawable.outbound;
            } else if (call.callInitiator == 2) {
                if (call.endState == 1) {
                    imageId = R.drawable.inbound;
                } else {
                    imageId = R.drawable.missed;
                }
            }
            // Calls pass no text and no name, so bind hides the message label and leaves the
            // name's space empty; call.date must not be null. Inbound calls (initiator 2) go on
            // the left.
            viewHolder.bind(null, null, call.date, imageId, call.callInitiator == 2);
        } else if (object instanceof Message2) {
            Message2 message = (Message2) object;
            name = null;
            // A name appears only for received messages, when the conversation is a group and the
            // sender's address is found.
            if (message.received && this.activity.isGroup) {
                Address address = CommunicatorActivity.findParticipant(this.activity, message.senderId);
                if (address != null) {
                    name = address.displayName;
                }
            }
            // Received wins over status; for sent messages only status 1 gets the sent icon, and
            // every other status gets the unsent one.
            if (message.received) {
                imageId = R.drawable.message_incoming;
            } else if (message.status == 1) {
                imageId = R.drawable.message_sent;
            } else {
                imageId = R.drawable.message_unsent;
            }
            viewHolder.bind(message.message, name, message.date, imageId, message.received);
        }
    }

    @Override
    public final int getItemCount() {
        // A null items list gives zero rows, so no row is bound before the list is set.
        return this.activity.items != null ? this.activity.items.size() : 0;
    }
}
