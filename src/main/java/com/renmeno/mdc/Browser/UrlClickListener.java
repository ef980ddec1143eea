/*
 * Handles a tap on a row: it broadcasts an open message carrying the captured row index and the
 * activity's list type, then finishes the detail activity, leaving the index to whatever receives
 * the broadcast.
 */
package com.renmeno.mdc.Browser;

import android.content.Intent;
import android.view.View;

final class UrlClickListener implements View.OnClickListener
{
	final int index;
	final BookmarkAdapter adapter;

	UrlClickListener(BookmarkAdapter adapter, int position)
	{
		this.adapter = adapter;
		this.index = position;
	}

	public final void onClick(View view)
	{
		Intent intent = new Intent("com.renmeno.mydevice.WebBrowserActivity.message");
		intent.putExtra("type", 10002);
		intent.putExtra("BROADCAST_URL_INDEX", this.index);
		intent.putExtra("BROADCAST_LIST_TYPE", this.adapter.activity.listType);
		this.adapter.activity.sendBroadcast(intent);
		this.adapter.activity.finish();
	}
}
