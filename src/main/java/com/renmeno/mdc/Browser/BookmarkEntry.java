/*
 * Serializable record of a visited or bookmarked URL, with an optional title and its creation
 * time; equality and hashing use the URL alone, while ordering uses the creation time.
 */
package com.renmeno.mdc.Browser;

import java.io.Serializable;
import java.util.Date;

public final class BookmarkEntry implements Serializable, Comparable
{
	public String url;
	public String title;
	public Date created;

	public BookmarkEntry(String url, String title)
	{
		this.url = url;
		this.title = title;
		this.created = new Date();
	}

	@Override
	public final boolean equals(Object obj)
	{
		boolean result = false;

		if ((obj != null) && ((obj instanceof BookmarkEntry)))
		{
			BookmarkEntry urlItem = (BookmarkEntry)obj;
			result = this.url.equals(urlItem.url);
		}
		return result;
	}

	@Override
	public final int hashCode()
	{
		return this.url.hashCode();
	}

	@Override
	public final int compareTo(Object another)
	{
		BookmarkEntry urlItem = (BookmarkEntry)another;
		// Sorting is ascending by time, so a sort puts the oldest entry first.
		return this.created.compareTo(urlItem.created);
	}
}
