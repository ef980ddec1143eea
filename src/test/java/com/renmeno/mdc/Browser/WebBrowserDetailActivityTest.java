package com.renmeno.mdc.Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renmeno.mdc.support.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserDetailActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private WebBrowserDetailActivity open(int listType) {
		Intent intent = new Intent(app, WebBrowserDetailActivity.class).putExtra("BROADCAST_LIST_TYPE", listType);
		return Robolectric.buildActivity(WebBrowserDetailActivity.class, intent).setup().get();
	}

	private static View row(WebBrowserDetailActivity activity, int position) {
		ListView list = activity.findViewById(R.id.browserListView);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void listsEntriesOpensOneAndDeletesInEditMode() {
		BookmarkStore store = BookmarkStoreTest.reopen();
		store.addBookmark(new BookmarkEntry("http://a.test/", "A"));
		store.addBookmark(new BookmarkEntry("http://b.test/", null));

		WebBrowserDetailActivity bookmarks = open(WebBrowserDetailActivity.LIST_BOOKMARKS);
		View first = row(bookmarks, 0);
		assertEquals("A", ((TextView) first.findViewById(R.id.text1)).getText().toString());
		assertEquals("http://b.test/", ((TextView) row(bookmarks, 1).findViewById(R.id.text1)).getText().toString());
		assertEquals(View.GONE, first.findViewById(R.id.browserDeleteButton).getVisibility());
		row(bookmarks, 1).performClick();
		Intent open = last(shadowOf(app).getBroadcastIntents());
		assertEquals(10002, open.getIntExtra("type", 0));
		assertEquals(1, open.getIntExtra("BROADCAST_URL_INDEX", -1));
		assertEquals(WebBrowserDetailActivity.LIST_BOOKMARKS, open.getIntExtra("BROADCAST_LIST_TYPE", 0));
		assertTrue(bookmarks.isFinishing());

		store.addHistory(new BookmarkEntry("http://h.test/", "H"));
		WebBrowserDetailActivity history = open(WebBrowserDetailActivity.LIST_HISTORY);
		shadowOf(history).clickMenuItem(1);
		View button = row(history, 0).findViewById(R.id.browserDeleteButton);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		Intent delete = last(shadowOf(app).getBroadcastIntents());
		assertEquals(10003, delete.getIntExtra("type", 0));
		assertEquals(WebBrowserDetailActivity.LIST_HISTORY, delete.getIntExtra("BROADCAST_LIST_TYPE", 0));
		ListAdapter adapter = ((ListView) history.findViewById(R.id.browserListView)).getAdapter();
		assertEquals(0, adapter.getCount());
		assertEquals(1, store.getSortedHistory().size());
	}

	private static Intent last(List<Intent> intents) {
		return intents.get(intents.size() - 1);
	}
}
