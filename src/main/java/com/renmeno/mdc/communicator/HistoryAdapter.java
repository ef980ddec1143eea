/*
 * Recycler adapter for the history list, where each entry in historyItems is a call log or a
 * conversation shown as one contact row. onBindViewHolder chooses the contact key, name, date,
 * icon and unread count, then passes them to ContactViewHolder.bind together with the activity.
 * The count and entries come straight from historyItems, so the history must notify the adapter
 * after changing that list.
 */
package com.renmeno.mdc.communicator;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renmeno.sync.AppConfig;
import com.renmeno.contacts.CallLog;
import com.renmeno.contacts.CallLogInfo;
import com.renmeno.contacts.Conversation;
import com.renmeno.contacts.ExtendedAddress;
import com.renmeno.mdc.communicator.common.CommunicatorTouchObserver;
import com.renmeno.mdc.communicator.common.ContactViewHolder;
import com.renmeno.mdc.support.R;

final class HistoryAdapter extends RecyclerView.Adapter {
    final CommunicatorHistory history;

    HistoryAdapter(CommunicatorHistory communicatorHistory) {
        this.history = communicatorHistory;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ContactViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.communicator_list_item, viewGroup, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContactViewHolder viewHolder = (ContactViewHolder) holder;
        Object object = this.history.historyItems.get(position);
        if (object instanceof CallLog) {
            CallLog call = (CallLog) object;
            // Only the log's first call sets the icon, so calls must not be empty. Outbound (1)
            // shows the no-answer icon only for endState 3; inbound (2) shows inbound for endState
            // 1 and missed otherwise; any other initiator gives -1, which means no icon.
            CallLogInfo callInfo = (CallLogInfo) call.calls.get(0);
            int drawable = -1;
            if (callInfo.callInitiator == 1) {
                drawable = callInfo.endState != 3 ? R.drawable.outbound : R.drawable.outbound_no_answer;
            } else if (callInfo.callInitiator == 2) {
                drawable = callInfo.endState == 1 ? R.drawable.inbound : R.drawable.missed;
            }
            // A known address supplies its name, e-mail and sip and messages flags. Without one,
            // the row shows the configured unknown-contact text with both flags false. In both
            // cases the row is keyed by remoteDei and dated by the log's start.
            if (call.address != null) {
                viewHolder.bind(new CommunicatorTouchObserver(call.remoteDei), ((ExtendedAddress) call.address).sip, ((ExtendedAddress) call.address).messages, call.address.displayName, call.address.email, call.getStartDate(), drawable, call.unreadCount, this.history.getSherlockActivity());
            } else {
                viewHolder.bind(new CommunicatorTouchObserver(call.remoteDei), false, false, AppConfig.getInstance().unknownContactText, "", call.getStartDate(), drawable, call.unreadCount, this.history.getSherlockActivity());
            }
        } else if (object instanceof Conversation) {
            Conversation conversation = (Conversation) object;
            // Conversations always use the messages icon and are keyed by fromId. A contact sender
            // is tried first, then a group (messages true, sip false), then the unknown-contact
            // text.
            if (conversation.fromAddress != null) {
                viewHolder.bind(new CommunicatorTouchObserver(conversation.fromId), ((ExtendedAddress) conversation.fromAddress).sip, ((ExtendedAddress) conversation.fromAddress).messages, conversation.fromAddress.displayName, conversation.fromAddress.email, conversation.date, R.drawable.messages, conversation.numUnread, this.history.getSherlockActivity());
            } else if (conversation.fromGroup != null) {
                viewHolder.bind(new CommunicatorTouchObserver(conversation.fromId), false, true, conversation.fromGroup.groupName, "", conversation.date, R.drawable.messages, conversation.numUnread, this.history.getSherlockActivity());
            } else {
                viewHolder.bind(new CommunicatorTouchObserver(conversation.fromId), false, true, AppConfig.getInstance().unknownContactText, "", conversation.date, R.drawable.messages, conversation.numUnread, this.history.getSherlockActivity());
            }
        }
    }

    @Override
    public final int getItemCount() {
        return this.history.historyItems.size();
    }
}
