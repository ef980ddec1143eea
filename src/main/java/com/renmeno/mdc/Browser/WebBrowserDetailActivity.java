package com.renmeno.mdc.Browser;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;

import java.util.ArrayList;

/**
 * The bookmark or history list of the browser. BROADCAST_LIST_TYPE names the list; the menu item
 * switches edit mode, in which each row has a delete button.
 */
public class WebBrowserDetailActivity extends Activity
{
	static final int LIST_BOOKMARKS = 1;
	static final int LIST_HISTORY = 2;

	boolean editMode = false;
	int listType;
	private BookmarkAdapter adapter;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webbrowserdetail);
		setTitle(getIntent().getCharSequenceExtra("title"));
		listType = getIntent().getIntExtra("BROADCAST_LIST_TYPE", LIST_BOOKMARKS);
		BookmarkStore store = BookmarkStore.getInstance();
		// A copy: a deleted row is removed from it by DeleteClickListener and from the store by the
		// browser's receiver.
		ArrayList<BookmarkEntry> items = new ArrayList<BookmarkEntry>(listType == LIST_HISTORY ? store.getSortedHistory() : store.getBookmarks());
		adapter = new BookmarkAdapter(this, this, items);
		((ListView) findViewById(R.id.browserListView)).setAdapter(adapter);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, 1, 0, AppConfig.getInstance().deleteTitle);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != 1) {
			return super.onOptionsItemSelected(item);
		}
		editMode = !editMode;
		adapter.notifyDataSetChanged();
		return true;
	}
}
