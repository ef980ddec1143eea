/*
 * Keeps the browser's bookmarks in a list and its history in an LruCache, inside one lazily
 * created shared instance. Each is written to its own private file with Java serialization after
 * every change. The constructor reads both files and falls back to an empty bookmark list or no
 * history when a file is missing or unreadable. History positions refer to the snapshot in
 * sortedHistory, which only getSortedHistory sets and which saveHistory calls. getHistoryAt and
 * removeHistory therefore need getSortedHistory to have run first, and their positions follow the
 * order it returned.
 */
package com.renmeno.mdc.Browser;

import android.content.Context;

import com.renmeno.location.Logger;
import com.renmeno.mdc.MDApplication;
import com.renmeno.sync.LruCache;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

public final class BookmarkStore
{
	private ArrayList<BookmarkEntry> bookmarks;
	private LruCache historyCache = new LruCache();
	private Vector<BookmarkEntry> sortedHistory;

	private static volatile BookmarkStore instance = null;

	public synchronized static BookmarkStore getInstance()
	{
		if (instance == null) {
			instance = new BookmarkStore();
		}
		return instance;
	}

	private BookmarkStore()
	{
		// readObject yields null on any failure, including a missing file on the first run.
		this.bookmarks = (ArrayList<BookmarkEntry>) readObject("browser_bookmarks.sav");
		if (this.bookmarks == null) {
			this.bookmarks = new ArrayList<BookmarkEntry>();
		}
		loadHistory();
	}

	public final ArrayList<BookmarkEntry> getBookmarks()
	{
		// This returns the live list, not a copy; changes made through it are saved only by the
		// next add, remove or clear.
		return this.bookmarks;
	}

	public final BookmarkEntry getBookmark(int position)
	{
		if (position < 0 || position >= this.bookmarks.size()) {
			return null;
		}
		return this.bookmarks.get(position);
	}

	public final boolean hasBookmarks()
	{
		return this.bookmarks.size() > 0;
	}

	public final void addBookmark(BookmarkEntry entry)
	{
		this.bookmarks.add(entry);
		saveBookmarks();
	}

	public final void removeBookmark(int position)
	{
		this.bookmarks.remove(position);
		saveBookmarks();
	}

	public final void clearBookmarks()
	{
		this.bookmarks.clear();
		saveBookmarks();
	}

	/**
	 * Keyed by the entry, whose identity is its URL, so visiting the same URL again replaces the
	 * earlier entry.
	 */
	public final void addHistory(BookmarkEntry entry)
	{
		this.historyCache.remove(entry);
		// Removing first makes this entry, with its newer creation time, the stored key that
		// getSortedHistory reads through keys().
		this.historyCache.put(entry, entry);
		saveHistory();
	}

	public final void removeHistory(int position)
	{
		this.historyCache.remove(getHistoryAt(position));
		saveHistory();
	}

	public final boolean hasHistory()
	{
		return this.historyCache.size() > 0;
	}

	public final BookmarkEntry getHistoryAt(int position)
	{
		if (position < 0 || position >= this.sortedHistory.size()) {
			return null;
		}
		return this.sortedHistory.get(position);
	}

	public final Vector<BookmarkEntry> getSortedHistory()
	{
		Vector vector = new Vector();
		Enumeration enumeration = this.historyCache.keys();
		while (enumeration.hasMoreElements()) {
			vector.add(enumeration.nextElement());
		}
		// The sort uses creation time, oldest first: entries created at times 5 and 2 come out as
		// 2, then 5.
		Collections.sort(vector);
		this.sortedHistory = vector;
		return vector;
	}

	public final Vector<String> getHistoryUrls()
	{
		Vector vector = new Vector();
		Enumeration enumeration = this.historyCache.keys();
		while (enumeration.hasMoreElements())
		{
			String url = ((BookmarkEntry)enumeration.nextElement()).url;
			int position = url.indexOf("://");
			if (position != -1)
			{
				position += 3;
				url = url.substring(position, url.length());
			}
			vector.add(url);
		}
		return vector;
	}

	public final void clearHistory()
	{
		this.historyCache.clear();
		saveHistory();
	}

	private void saveBookmarks()
	{
		writeObject("browser_bookmarks.sav", this.bookmarks);
	}

	private void saveHistory()
	{
		// Saving also refreshes sortedHistory, so positions match the history again after each
		// add, remove or clear.
		writeObject("browser_history.sav", getSortedHistory());
	}

	private void loadHistory()
	{
		Vector<BookmarkEntry> vector = (Vector<BookmarkEntry>) readObject("browser_history.sav");
		if (vector != null) {
			for (BookmarkEntry next : vector) {
				this.historyCache.put(next, next);
			}
		}
	}

private static void writeObject(String fileName, Object data)
	{
		OutputStream output = null;
		ObjectOutputStream os = null;
		try
		{
			output = MDApplication.getAppContext().getApplicationContext().openFileOutput(fileName, 	Context.MODE_PRIVATE);
			os = new ObjectOutputStream(output);
			os.writeObject(data);
		}
		catch (Exception e)
		{
			Logger.warning("WebBrowserActivity.storeObject", e);
		}
		finally
		{
			// Closing the object stream also closes the file stream; the raw stream is closed on
			// its own only when the wrapper was never created.
			if (os != null) {
				try
				{
					os.close();
				}
				catch (IOException ignore) {}
			}
			else if (output != null) {
				try
				{
					output.close();
				}
				catch (IOException ignore) {}
			}
		}
		
	}

private static Object readObject(String fileName)
	{
		Object object = null;
		FileInputStream stream = null;
		ObjectInputStream objectInput = null;
		try
		{
			stream = MDApplication.getAppContext().getApplicationContext().openFileInput(fileName);
			objectInput = new ObjectInputStream(stream);
			object = objectInput.readObject();
		}
		catch (Exception e)
		{
			Logger.debug("WebBrowserActivity.getObject", e);
		}
		finally
		{
			if (objectInput != null) {
				try
				{
					objectInput.close();
				}
				catch (IOException ignore) {}
			}
			else if (stream != null) {
				try
				{
					stream.close();
				}
				catch (IOException ignore){}
			}
		}
		return object;
	}
}
