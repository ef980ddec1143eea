package com.renmeno.mdc;

import android.view.View;

import com.renmeno.mdc.dialog.MessageDialog;
import com.renmeno.sync.HistoryEntry;

/**
 * Click listener for history items that displays the history detail.
 * 
 */
final class HistoryRowClickListener implements View.OnClickListener {

	final HistoryListAdapter adapter;
	final HistoryEntry item;

	/**
	 * Constructor for a history entry click handler.
	 * 
	 * @param histAdapter
	 *            HistoryListAdapter containing the history list.
	 * 
	 * @param historyEntry
	 *            HistoryEntry represented in a row of the
	 *            list.
	 */
	HistoryRowClickListener(HistoryListAdapter histAdapter,
			HistoryEntry historyEntry) {
		adapter = histAdapter;
		item = historyEntry;
	}

	/**
	 * Worker method to handle the click of a history row by gathering the
	 * detail string for the history item and showing it in a message dialog.
	 */
	@Override
	public final void onClick(View v) {
		// A null detail becomes empty, so the dialog still opens.
		String detail = item.getDetail(adapter.parser);
		if (detail == null) {
			detail = "";
		}
		// toLocaleString formats the date in the device locale, and getDate must not return null
		// here.
		MessageDialog.showMessage(adapter.activity, item.getDate()
				.toLocaleString(), detail);
	}
}
