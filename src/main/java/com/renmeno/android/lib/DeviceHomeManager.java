package com.renmeno.android.lib;

import android.app.WallpaperManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.util.Base64;

import com.renmeno.clientAPI.Endpoint;
import com.renmeno.clientAPI.MessageQueue;
import com.renmeno.error.ApiException;
import com.renmeno.location.ContactList;
import com.renmeno.location.Logger;
import com.renmeno.location.RecordIterator;
import com.renmeno.mdc.Browser.BookmarkEntry;
import com.renmeno.mdc.Browser.BookmarkStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Manages the wallpaper, the browser bookmarks and the launcher shortcuts
 */
public final class DeviceHomeManager implements MessageQueue
{

	private WallpaperManager wallpaperManager;

	/**
	 * Chrome bookmark providers, written in addition to Browser.BOOKMARKS_URI. addBookmarks
	 * gets true as its third argument only for these two.
	 */
	final Uri chromeProviderBookmarksUri = Uri.parse("content://com.android.chrome.ChromeBrowserProvider/bookmarks");
	final Uri chromeBrowserBookmarksUri = Uri.parse("content://com.android.chrome.browser/bookmarks");

	private Context context;
	/**
	 * Drawable read back after the last successful setWallpaper(). It is null until then, so
	 * isWallpaperLocked() returns false.
	 */
	private Drawable wallpaperDrawable;
	private PackageManager packageManager;


	/**
	 * Creates the manager for the given context
	 */
	public DeviceHomeManager(Context applicationContext)
	{
		context = applicationContext;
		packageManager = context.getPackageManager();

		wallpaperManager = WallpaperManager.getInstance(context);
	}

	/**
	 * Sets the wallpaper from a local file and remembers its drawable
	 *
	 * @param		path
	 * 							local path of the wallpaper file
	 * @throws		ApiException
	 * 							if the wallpaper cannot be set
	 */
	@Override
	public final void setWallpaper(String path) throws ApiException
	{
		FileInputStream fs = null;

		try
		{
			try
			{
				fs = new FileInputStream(path);
				wallpaperManager.setStream(fs);
				// Kept only when setStream succeeds; a failure leaves the previous drawable in
				// place.
				wallpaperDrawable = wallpaperManager.getDrawable();
			}
			catch (Exception ex)
			{
				Logger.warning("setWallpaper", ex);
				// Any failure, including a missing file, is wrapped in ApiException. The stream is
				// still closed in the finally block.
				throw new ApiException(ex);
			}
		}
		finally
		{
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/** This function compares the current wallpaper with the one set last
	 *
	 * @return	true, if the current wallpaper is the same as the one set last; otherwise false.
	 *
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final boolean isWallpaperLocked()
	{
		boolean result = false;
		Drawable currentDrawable = wallpaperManager.getDrawable();

		if (currentDrawable != null && wallpaperDrawable != null)
		{
			// Both drawables are cast to BitmapDrawable; any other drawable type throws
			// ClassCastException.
			Bitmap currentBitmap = ((BitmapDrawable) currentDrawable).getBitmap();
			Bitmap lastSetBitmap = ((BitmapDrawable) wallpaperDrawable).getBitmap();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
				result = currentBitmap.sameAs(lastSetBitmap);
			else
			{
				// Only runs before Android 3.1: compare the pixel data
				if (currentBitmap.getWidth() != lastSetBitmap.getWidth() ||
						currentBitmap.getHeight() != lastSetBitmap.getHeight())
				{
					result = false;
				}
				else
				{
					// The buffer size is height times row bytes. For example, an 800-row,
					// 480-pixel ARGB_8888 bitmap needs 800 * 1920 = 1,536,000 bytes.
					ByteBuffer buffer1 = ByteBuffer.allocate(currentBitmap.getHeight() * currentBitmap.getRowBytes());
					currentBitmap.copyPixelsToBuffer(buffer1);

					ByteBuffer buffer2 = ByteBuffer.allocate(lastSetBitmap.getHeight() * lastSetBitmap.getRowBytes());
					lastSetBitmap.copyPixelsToBuffer(buffer2);

					result = Arrays.equals(buffer1.array(), buffer2.array());
				}
			}
		}
		return result;
	}

	/**
	 * Clears the wallpaper
	 */
	@Override
	public final void clearWallpaper()
	{
		try
		{

			wallpaperManager.clear();
		}
		catch (IOException e)
		{
			Logger.warning("m_wpm.clear",e);
		}
	}

	/**This function adds the bookmarks to the supported browsers and to the bookmark store
	 *
	 * @param list 	is of bookmarks to be added
	 */
	@Override
	public final void setBookmarks(ContactList list)
	{
		try
		{
			// Each target is filtered against its own contents first. A failure on one provider is
			// logged and the next provider is still tried.
			addBookmarks(excludeExistingBookmarks(list, Browser.BOOKMARKS_URI), Browser.BOOKMARKS_URI, false);
		}
		catch (Exception exception)
		{
            Logger.warning("addBookmarks " + Browser.BOOKMARKS_URI, exception);
		}

		try
		{
			addBookmarks(excludeExistingBookmarks(list, chromeProviderBookmarksUri), chromeProviderBookmarksUri, true);
		}
		catch (Exception exception)
		{
			Logger.warning("addBookmarks " + chromeProviderBookmarksUri, exception);
		}

		try
		{
			addBookmarks(excludeExistingBookmarks(list, chromeBrowserBookmarksUri), chromeBrowserBookmarksUri, true);
		}
		catch (Exception exception)
		{
			Logger.warning("addBookmarks " + chromeBrowserBookmarksUri, exception);
		}

		// The bookmark store is updated even when every provider failed.
		addMissingToBrowserList(list);
	}

	/**
	 * Removes the bookmarks from all supported browsers and from the bookmark store.
	 *
	 * @param		list
	 *                      Bookmarks list
	 */
	@Override
	public final void deleteBookmarks(ContactList list)
	{
		// Deletes from each provider before touching the bookmark store.
		delete(list, Browser.BOOKMARKS_URI);
		delete(list, chromeProviderBookmarksUri);
		delete(list, chromeBrowserBookmarksUri);

		RecordIterator iter = list.iterator();
		while (iter.hasNext())
		{
			Endpoint rec = (Endpoint) iter.next();
			// The store list is read again for each record. The loop breaks right after removing
			// index i, so shifted indexes are never used, and only the first matching entry is
			// removed.
			ArrayList<BookmarkEntry> webList = BookmarkStore.getInstance().getBookmarks();
			for (int i = 0; i < webList.size(); i++)
			{
				BookmarkEntry entry = webList.get(i);
				// host is matched against the title and port against the URL, here and in every
				// bookmark comparison below.
				if (entry.title.equals(rec.host) && entry.url.equals(rec.port))
				{
					BookmarkStore.getInstance().removeBookmark(i);
					break;
				}
			}
		}
	}

	/**This function replaces the launcher shortcut of each application in the list
	 *
	 * @param list	is of application package names
	 */
	@Override
	public final void setIcons(ContactList list)
	{
		Intent intent;
		String name;

		RecordIterator iter = list.iterator();

		while (iter.hasNext())
		{
			name = (String) iter.next();
			try
			{
				// Removes any existing shortcut before installing the new one. A failure for one
				// package is ignored and the next package is still processed.
				removeShortcut(name);
				intent = createShortcutIntent(name, "com.android.launcher.action.INSTALL_SHORTCUT", true);
				context.sendBroadcast(intent); // Add to application launcher programs
			}
			catch (Exception e)
			{
			}
		}
	}

	/**This function removes the launcher shortcut of each application in the list
	 *
	 * @param list	is of application package names
	 */
	@Override
	public final void deleteIcons(ContactList list)
	{
		RecordIterator iter = list.iterator();

		while (iter.hasNext())
		{
			String name = (String) iter.next();
			try
			{
				removeShortcut(name);
			}
			catch (Exception e)
			{
			}
		}
	}

	/** This function deletes the launcher shortcut for a package name
	 *
	 * @param name is the package name of target app
	 * @throws PackageManager.NameNotFoundException
	 */
	private void removeShortcut(String name) throws PackageManager.NameNotFoundException
	{
		// No icon is needed for removal.
		Intent intent = createShortcutIntent(name, "com.android.launcher.action.UNINSTALL_SHORTCUT", false);
		context.sendBroadcast(intent);
	}

	/**this builds a launcher shortcut intent for an application
	 *
	 * @param name
	 * @param action
	 * @param createIcon
	 * @return the shortcut Intent for the target application
	 * @throws PackageManager.NameNotFoundException
	 */
	private Intent createShortcutIntent(String name, String action, boolean createIcon) throws PackageManager.NameNotFoundException
	{
		String applicationName;
		// Throws NameNotFoundException if the package is not installed.
		ApplicationInfo ai = packageManager.getApplicationInfo(name, PackageManager.GET_META_DATA);

		try
		{
            applicationName = packageManager.getApplicationLabel ( ai ).toString();
		}
		catch (Exception e)
		{
			// The fallback label is the package name from the last occurrence of that character
			// onward, including the character itself.
			applicationName = name.substring(name.lastIndexOf('.'));
		}

		// getLaunchIntentForPackage returns null for a package without a launcher activity; the
		// resulting exception reaches the caller's catch.
		Intent intentApplication = packageManager.getLaunchIntentForPackage(name);
		intentApplication.setAction(Intent.ACTION_MAIN);

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentApplication);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, applicationName);
		if (createIcon)
		{
			// Only bitmap icons are supported; other drawables throw ClassCastException here.
			BitmapDrawable icon = (BitmapDrawable) packageManager.getApplicationIcon(name);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon.getBitmap());
		}
		intent.setAction(action);

		return intent;
	}

	/**This function returns a copy of the list without the bookmarks that the target browser already has
	 *
	 * @param list	is the bookmarks to check
	 * @param browserUri
	 * @return	the bookmarks not yet in the browser
	 *
	 * @see Uri
	 */
	private ContactList excludeExistingBookmarks (ContactList list, Uri browserUri)
	{
		ContactList result = new ContactList(list);

		String url, title;
		// Only rows with BOOKMARK = 1 are read, so history entries never exclude a record.
		Cursor cursor = context.getContentResolver().query(
                browserUri,  new String[] { Browser.BookmarkColumns.TITLE, Browser.BookmarkColumns.URL },
                Browser.BookmarkColumns.BOOKMARK + " = 1" , null, null );

		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				title = cursor.getString(cursor.getColumnIndex(Browser.BookmarkColumns.TITLE));
				url = cursor.getString(cursor.getColumnIndex(Browser.BookmarkColumns.URL));

				RecordIterator iter = result.iterator();
				while (iter.hasNext())
				{
					Endpoint rec = (Endpoint) iter.next();

					// Each browser row removes at most one matching record.
					if (rec.host.equals(title) && rec.port.equals(url))
					{
						RecordIterator ri = iter;
						if (iter.current() == null)
						{
							ri = result.resetIterator();
						}
						ri.remove();
						break;
					}
				}

				cursor.moveToNext();
			}
		}
		// Closed whether or not any rows were found.
		if (cursor != null)
		{
			cursor.close();
		}

		return result;
	}

	/**
	 * Insert new bookmarks to specified browser
	 *
	 * @param		list
	 *                          The bookmark list
	 * @param		browserUri
	 * 							The content uri of specified browser.
	 * @param		provider
	 * 							whether to set the parent folder id
	 */
	private void addBookmarks(ContactList list, Uri browserUri, boolean provider)
	{
        final RecordIterator iter = list.iterator ();
        while (iter.hasNext())
        {
            final Endpoint rec = (Endpoint) iter.next();
			try
			{
				ContentValues bookmark = new ContentValues();
				bookmark.put(Browser.BookmarkColumns.TITLE, rec.host);
				bookmark.put(Browser.BookmarkColumns.URL, rec.port);

				if (rec.path != null)
				{
					// The favicon is stored from Base64 without line breaks. Invalid data throws,
					// and only this bookmark is skipped.
					bookmark.put(Browser.BookmarkColumns.FAVICON, Base64.decode(rec.path, Base64.NO_WRAP));
				}

				bookmark.put(Browser.BookmarkColumns.BOOKMARK, 1);
				// CREATED and DATE are stored as 0 for every inserted bookmark.
				bookmark.put(Browser.BookmarkColumns.CREATED, 0);
				bookmark.put(Browser.BookmarkColumns.DATE, 0);
				if (provider) {
					// Only the Chrome providers take a parentId column.
					bookmark.put("parentId", 3);
				}

				context.getContentResolver().insert(browserUri, bookmark);
			}
			catch (Exception exception)
			{
				// A failed insert is logged and the remaining records are still inserted.
				Logger.warning("addBookmark", exception);
			}
		}
	}

	/**Deletes a list from bookmarks
	 *
	 * @param list	is the bookmarks to be deleted
	 * @param uri
	 */
	private void delete(ContactList list, Uri uri)
	{
		RecordIterator iterator = list.iterator();
		while (iterator.hasNext())
		{
			Endpoint rec = (Endpoint) iterator.next();
			try
			{
				// The provider is queried again for each record. Only the first matching row is
				// deleted, by its _id.
				Cursor query = context.getContentResolver().query(uri,
                        new String[] {
                                Browser.BookmarkColumns._ID,
                                Browser.BookmarkColumns.TITLE,
                                Browser.BookmarkColumns.URL },
                        Browser.BookmarkColumns.BOOKMARK + " = 1" , null, null);
				if (query != null && query.getCount() > 0)
				{
					query.moveToFirst();
					while (!query.isAfterLast())
					{
						String title = query.getString(query.getColumnIndex(Browser.BookmarkColumns.TITLE));
						String url = query.getString(query.getColumnIndex(Browser.BookmarkColumns.URL));

						if (rec.host.equals(title) && rec.port.equals(url))
						{
							long _id = query.getLong(query.getColumnIndex(Browser.BookmarkColumns._ID));
							final Uri contentUri = ContentUris.withAppendedId(uri, _id);
							context.getContentResolver().delete(contentUri, null, null);
							break;
						}

						query.moveToNext();
					}
				}
				if (query != null)
				{
					query.close();
				}
			}
			catch (Exception exception)
			{
				Logger.warning("addBookmark", exception);
			}
		}
	}

	// Adds to the bookmark store each bookmark that it does not hold yet
	private static void addMissingToBrowserList(ContactList bookmarks)
	{
		ArrayList<BookmarkEntry> entries = BookmarkStore.getInstance().getBookmarks();

		RecordIterator iter = bookmarks.iterator();
		while (iter.hasNext()) {
			Endpoint entry = (Endpoint) iter.next();

			boolean found = false;
			for (BookmarkEntry existingEntry : entries) {
				if (existingEntry.title.equals(entry.host) && existingEntry.url.equals(entry.port)) {
					found = true;
					break;
				}
			}

			if (!found) {
				// BookmarkEntry takes the URL (port) first and the title (host) second.
				BookmarkStore.getInstance().addBookmark(new BookmarkEntry(entry.port, entry.host));
			}
		}
	}
}
