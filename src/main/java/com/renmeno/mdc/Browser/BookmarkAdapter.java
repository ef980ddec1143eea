/*
 * Renders BookmarkEntry items as list rows for the web browser detail activity, reusing recycled
 * rows through a ViewHolder kept in each row's tag. Each bind attaches a UrlClickListener to the
 * row. While the activity's editMode is on, it also attaches a DeleteClickListener to the row's
 * delete button, and both listeners capture the row position.
 */
package com.renmeno.mdc.Browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renmeno.mdc.support.R;

import java.util.ArrayList;

final class BookmarkAdapter extends ArrayAdapter<BookmarkEntry> {
		/**
		 * This is the same list given to the base adapter, so when the listeners remove from it
		 * directly, the adapter's contents change too.
		 */
		ArrayList<BookmarkEntry> items;
		final WebBrowserDetailActivity activity;

		public BookmarkAdapter(WebBrowserDetailActivity activity, Context context, ArrayList<BookmarkEntry> items)
		{
			super(context, R.id.browserListView, items);
			this.activity = activity;
			this.items = items;
		}

		public final View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			if (convertView == null)
			{
				convertView = ((LayoutInflater)this.activity.getSystemService("layout_inflater")).inflate(R.layout.webbrowserrow, null);
				viewHolder = new ViewHolder(this);
				viewHolder.titleView = ((TextView)convertView.findViewById(R.id.text1));
				viewHolder.urlView = ((TextView)convertView.findViewById(R.id.text2));
				viewHolder.deleteButton = ((ImageButton)convertView.findViewById(R.id.browserDeleteButton));
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			BookmarkEntry bookmarkEntry = this.items.get(position);
			if (bookmarkEntry != null)
			{
				// With no title, the URL moves to the first line and the second line is blanked,
				// which also clears text left over from a recycled row.
				if (bookmarkEntry.title != null)
				{
					viewHolder.titleView.setText(bookmarkEntry.title);
					viewHolder.urlView.setText(bookmarkEntry.url);
				}
				else
				{
					viewHolder.titleView.setText(bookmarkEntry.url);
					viewHolder.urlView.setText("");
				}
				// A new listener is made on every bind, because a recycled row view may now stand
				// for another position.
				convertView.setOnClickListener(new UrlClickListener(this, position));
				if (this.activity.editMode)
				{
					viewHolder.deleteButton.setVisibility(View.VISIBLE);
					viewHolder.deleteButton.setOnClickListener(new DeleteClickListener(this, position));
				}
				else
				{
					// Hiding the button matters for recycled rows, which may still show it from an
					// earlier bind in edit mode.
					viewHolder.deleteButton.setVisibility(View.GONE);
				}
				// Even positions get one background colour and odd positions the other, so rows 0
				// and 2 match and row 1 differs.
				if (position % 2 == 0) {
					convertView.setBackgroundColor(-1642246);
				} else {
					convertView.setBackgroundColor(-1);
				}
			}
			return convertView;
		}
	}
