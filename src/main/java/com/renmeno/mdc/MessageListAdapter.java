package com.renmeno.mdc;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renmeno.mdc.support.R;
import com.renmeno.sync.PendingAction;

import java.util.Vector;

/**
 * Message array adapter definition for the list view activity.
 * 
 * @see HistoryListAdapter
 */
final class MessageListAdapter extends ArrayAdapter {

	private Vector items;

	final ListViewActivity activity;

	/**
	 * Constructor for a message list adapter.
	 * 
	 * @see HistoryListAdapter#HistoryListAdapter(ListViewActivity, Context,
	 *      Vector)
	 */
	public MessageListAdapter(ListViewActivity view, Context context,
			Vector data) {
		// Reuses the history row layout, so the row text lives in historyRowtextView.
		super(context, R.layout.historyrow, data);
		activity = view;
		items = data;
	}

	/**
	 * @see HistoryListAdapter#getView(int, View, ViewGroup)
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so the text, listener and color below must be set on every call.
		View view = convertView;
		/*
		 * If we were not handed an existing view, we need to load one from the
		 * layout resource.
		 */
		if (view == null) {
			final LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.historyrow, null);
		}
		final PendingAction item = (PendingAction) items
				.get(position);
		// A null action leaves a recycled row with its previous text and click listener.
		if (item != null) {
			/* Fill in the elements of the list item from the message object. */
			final TextView textView = (TextView) view
					.findViewById(R.id.historyRowtextView);
			textView.setText(item.getName());
			view.setOnClickListener(new MessageRowClickListener(this, item));
		}

		/* Alternate the background color of the rows. */
		if (position % 2 == 0) {
			// Even positions get light blue 0xffe6f0fa and odd ones white, matching the history
			// list.
			view.setBackgroundColor(0xffe6f0fa);
		} else {
			view.setBackgroundColor(Color.WHITE);
		}
		return view;
	}
}
