package com.renmeno.mdc.Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BookmarkStoreTest {

	/** A new store, as in a new process: it reads the saved files. */
	static BookmarkStore reopen() {
		ReflectionHelpers.setStaticField(BookmarkStore.class, "instance", null);
		return BookmarkStore.getInstance();
	}

	static BookmarkEntry entry(String url, long created) {
		BookmarkEntry e = new BookmarkEntry(url, null);
		e.created = new Date(created);
		return e;
	}

	@Before
	public void freshStore() {
		reopen();
	}

	@Test
	public void bookmarksAndHistorySurviveARestart() {
		BookmarkStore store = BookmarkStore.getInstance();
		store.addBookmark(new BookmarkEntry("http://a.test/", "A"));
		store.addBookmark(new BookmarkEntry("http://b.test/", "B"));
		store.removeBookmark(0);
		store.addHistory(entry("http://h1.test/", 1));
		store.addHistory(entry("http://h2.test/", 2));

		store = reopen();
		assertEquals(1, store.getBookmarks().size());
		assertEquals("B", store.getBookmark(0).title);
		assertEquals("http://h1.test/", store.getSortedHistory().get(0).url);
		assertTrue(store.getHistoryUrls().contains("h2.test/"));
		store.removeHistory(0);
		store.clearBookmarks();

		store = reopen();
		assertFalse(store.hasBookmarks());
		assertEquals(1, store.getSortedHistory().size());
		store.clearHistory();
		assertFalse(reopen().hasHistory());
	}

	/** Oldest first; a revisit replaces the entry; 30 are kept, the least recently visited goes. */
	@Test
	public void historyIsOrderedByVisitAndCappedAtThirty() {
		BookmarkStore store = BookmarkStore.getInstance();
		for (int i = 0; i < 30; i++)
			store.addHistory(entry("http://u" + i + ".test/", i));
		store.addHistory(entry("http://u0.test/", 100));
		store.addHistory(entry("http://new.test/", 101));

		assertEquals(30, store.getSortedHistory().size());
		assertEquals("http://u2.test/", store.getHistoryAt(0).url);
		assertEquals("http://u0.test/", store.getHistoryAt(28).url);
		assertEquals("http://new.test/", store.getHistoryAt(29).url);
	}
}
