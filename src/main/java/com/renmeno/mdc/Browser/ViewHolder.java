/*
 * Caches one row's title, URL and delete-button views, stored as the row's tag so recycled rows
 * skip the view lookups.
 */
package com.renmeno.mdc.Browser;

import android.widget.ImageButton;
import android.widget.TextView;

final class ViewHolder {
		TextView titleView;
		TextView urlView;
		ImageButton deleteButton;
		final BookmarkAdapter adapter;

		ViewHolder(BookmarkAdapter adapter)
		{
			this.adapter = adapter;
		}
	}
