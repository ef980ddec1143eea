/*
 * Handles a tap on a row's delete button: it broadcasts a delete message carrying the captured row
 * index and the activity's list type, then removes that index from the adapter's list and redraws
 * the list.
 */
package com.renmeno.mdc.Browser;

import android.content.Intent;
import android.view.View;

final class DeleteClickListener implements View.OnClickListener
{
	final int index;
	final BookmarkAdapter adapter;

	DeleteClickListener(BookmarkAdapter adapter, int position)
	{
		this.adapter = adapter;
		this.index = position;
	}

	public final void onClick(View view)
	{
		Intent intent = new Intent("com.renmeno.mydevice.WebBrowserActivity.message");
		intent.putExtra("type", 10003);
		intent.putExtra("BROADCAST_URL_INDEX", this.index);
		intent.putExtra("BROADCAST_LIST_TYPE", this.adapter.activity.listType);
		this.adapter.activity.sendBroadcast(intent);
		this.adapter.items.remove(this.index);
		this.adapter.notifyDataSetChanged();
	}
}
