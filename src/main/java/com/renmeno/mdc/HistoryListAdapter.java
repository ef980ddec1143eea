package com.renmeno.mdc;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renmeno.android.lib.common.XmlDocumentParser;
import com.renmeno.clientAPI.XmlParser;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.HistoryEntry;

import java.util.Vector;

/**
 * History array adapter definition for the list view activity.
 * 
 */
final class HistoryListAdapter extends ArrayAdapter {

	private Vector items;

	final ListViewActivity activity;
	/**
	 * The parser that the row click listener passes to HistoryEntry.getDetail. One instance is
	 * shared by every row.
	 */
	XmlParser parser = new XmlDocumentParser();

	/**
	 * Constructor for a history list adapter.
	 * 
	 * @param view
	 *            ListViewActivity containing the history list.
	 * 
	 * @param context
	 *            Application context for the list view.
	 * 
	 * @param data
	 *            Vector containing the history items.
	 */
	public HistoryListAdapter(ListViewActivity view, Context context, Vector data) {
		super(context, R.layout.historyrow, data);
		activity = view;
		items = data;
	}

	/**
	 * Worker method to handle the arrangement and presentation of list items.
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so everything set below must be set on every call or a stale value
		// will show.
		View view = convertView;
		/*
		 * If we were not handed an existing view, we need to load one from the
		 * layout resource.
		 */
		if (view == null) {
			final LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so layout parameters from the row's root element are not
			// applied.
			view = inflater.inflate(R.layout.historyrow, null);
		}
		final HistoryEntry item = (HistoryEntry) items.get(position);
		// A null entry leaves a recycled row with its previous text and click listener.
		if (item != null) {
			/* Fill in the elements of the list item from the history object. */
			final TextView textView = (TextView) view
					.findViewById(R.id.historyRowtextView);
			textView.setText(item.getTitle());
			view.setOnClickListener(new HistoryRowClickListener(this, item));
		}

		/* Alternate the background color of the rows. */
		if (position % 2 == 0) {
			// Even positions get light blue 0xffe6f0fa and odd ones white. This is set on every
			// call because rows are recycled.
			view.setBackgroundColor(0xffe6f0fa);
		} else {
			view.setBackgroundColor(Color.WHITE);
		}
		return view;
	}
}
