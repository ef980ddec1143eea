package com.renmeno.mdc.communicator;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.renmeno.mdc.communicator.common.DividerItemDecoration;
import com.renmeno.mdc.support.R;

import de.greenrobot.event.EventBus;

import java.util.Vector;

/**
 * Conversations and calls, newest first, under four filter buttons. The list comes from the hub as
 * a list event, in answer to the refresh request that refreshList posts.
 */
public final class CommunicatorHistory extends SherlockFragment
{
	/**
	 * Selects the history rows: conversations if messages is set; calls if calls is set and bit
	 * (1 << initiator) is in initiators and bit (1 << end state) in endStates.
	 */
	public static final class HistoryRefreshEvent
	{
		public final boolean messages, calls;
		public final int initiators, endStates;

		public HistoryRefreshEvent(boolean messages, boolean calls, int initiators, int endStates)
		{
			this.messages = messages;
			this.calls = calls;
			this.initiators = initiators;
			this.endStates = endStates;
		}
	}

	public static final class HistoryListEvent
	{
		public Vector history;
	}

	/** Initiators 1 (outbound) and 2 (inbound); end states 1 to 4 (OK, busy, no answer, failed). */
	private static final int ALL_INITIATORS = (1 << 1) | (1 << 2), ALL_END_STATES = (1 << 1) | (1 << 2) | (1 << 3) | (1 << 4);

	RecyclerView recyclerView;
	Vector historyItems = new Vector();
	/**
	 * showAll alone shows everything, showMessages the conversations, showAll with showMissed all
	 * calls, and showMissed alone the inbound calls that did not end OK.
	 */
	boolean showAll = true, showMissed, showMessages;
	private View allButton, messagesButton, callsButton, missedButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.communicator_history, container, false);

		recyclerView = (RecyclerView) view.findViewById(R.id.historyList);
		recyclerView.setLayoutManager(new LinearLayoutManager(getSherlockActivity()));
		recyclerView.setAdapter(new HistoryAdapter(this));
		recyclerView.addItemDecoration(new DividerItemDecoration(getSherlockActivity()));

		allButton = view.findViewById(R.id.historyAllButton);
		messagesButton = view.findViewById(R.id.historyMessagesButton);
		callsButton = view.findViewById(R.id.historyCallsButton);
		missedButton = view.findViewById(R.id.historyMissedButton);
		allButton.setOnClickListener(new HistoryAllListener(this));
		messagesButton.setOnClickListener(new HistoryFilterListener(this));
		callsButton.setOnClickListener(new HistoryCombinedListener(this));
		missedButton.setOnClickListener(new HistoryMissedListener(this));
		updateFilterButtons();

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		refreshList();
	}

	@Override
	public void onStop()
	{
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	public void onEventMainThread(HistoryListEvent historyListEvent)
	{
		historyItems = historyListEvent.history;
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Picks the filter the history opens with: messages for the unread badge, missedCalls for the
	 * missed-call badge, everything for neither.
	 */
	public void setFilter(boolean messages, boolean missedCalls)
	{
		showMessages = messages;
		showMissed = missedCalls;
		showAll = !messages && !missedCalls;
	}

	/** The active filter's button is shown selected and disabled. */
	void updateFilterButtons()
	{
		markButton(allButton, showAll && !showMissed);
		markButton(messagesButton, showMessages);
		markButton(callsButton, showAll && showMissed);
		markButton(missedButton, showMissed && !showAll);
	}

	/** Asks the hub for the rows the filter selects. */
	void refreshList()
	{
		boolean missedOnly = showMissed && !showAll;
		EventBus.getDefault().post(new HistoryRefreshEvent(showMessages || (showAll && !showMissed), !showMessages,
				missedOnly ? 1 << 2 : ALL_INITIATORS, missedOnly ? ALL_END_STATES & ~(1 << 1) : ALL_END_STATES));
	}

	private static void markButton(View button, boolean active)
	{
		button.setSelected(active);
		button.setEnabled(!active);
	}
}
