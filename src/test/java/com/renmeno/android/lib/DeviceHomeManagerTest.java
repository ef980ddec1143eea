package com.renmeno.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.renmeno.clientAPI.Endpoint;
import com.renmeno.clientAPI.MessageQueue;
import com.renmeno.location.ContactList;
import com.renmeno.mdc.Browser.BookmarkStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceHomeManagerTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final FakeBrowser[] browsers = new FakeBrowser[3];
	private MessageQueue home;

	/** A browser's bookmark table. */
	public static class FakeBrowser extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE bookmarks(_id INTEGER PRIMARY KEY, title TEXT, url TEXT, favicon BLOB, bookmark INTEGER, created INTEGER, date INTEGER, parentId INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return db.query("bookmarks", projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, db.insert("bookmarks", null, values));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("bookmarks", "_id=?", new String[] {uri.getLastPathSegment()});
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		int count() {
			return (int) android.database.DatabaseUtils.queryNumEntries(db, "bookmarks");
		}
	}

	@Before
	public void setUp() {
		browsers[0] = Robolectric.setupContentProvider(FakeBrowser.class, "browser");
		browsers[1] = Robolectric.setupContentProvider(FakeBrowser.class, "com.android.chrome.ChromeBrowserProvider");
		browsers[2] = Robolectric.setupContentProvider(FakeBrowser.class, "com.android.chrome.browser");
		home = new PlatformFactory(context, null).getMessageQueue();
		// the app's bookmark store is a singleton: read afresh from this test's files
		ReflectionHelpers.setStaticField(BookmarkStore.class, "instance", null);
	}

	private static ContactList bookmarks(String... titleUrl) {
		ContactList list = new ContactList();
		for (int i = 0; i < titleUrl.length; i += 2) {
			Endpoint e = new Endpoint();
			e.host = titleUrl[i];
			e.port = titleUrl[i + 1];
			list.add(e);
		}
		return list;
	}

	@Test
	public void setsTheWallpaperAddsBookmarksOnceAndRemovesShortcuts() throws Exception {
		File png = new File(context.getFilesDir(), "wallpaper.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		home.setWallpaper(png.getPath());
		assertNotNull(shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM));

		home.setBookmarks(bookmarks("News", "http://news.example/"));
		home.setBookmarks(bookmarks("News", "http://news.example/", "Mail", "http://mail.example/"));
		for (FakeBrowser b : browsers) assertEquals(2, b.count());
		assertEquals(2, BookmarkStore.getInstance().getBookmarks().size());

		home.deleteBookmarks(bookmarks("News", "http://news.example/"));
		for (FakeBrowser b : browsers) assertEquals(1, b.count());
		assertEquals("Mail", BookmarkStore.getInstance().getBookmarks().get(0).title);

		ContactList apps = new ContactList();
		apps.add(context.getPackageName());
		home.deleteIcons(apps);
		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		Intent removed = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", removed.getAction());
		assertEquals(context.getPackageName(), ((Intent) removed.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getPackage());
	}

	@Test
	public void iconsAreReplacedAndUnknownPackagesGetNoShortcut() {
		ComponentName main = new ComponentName("com.example.notes", "com.example.notes.Main");
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		pm.setApplicationIcon("com.example.notes", new BitmapDrawable(context.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

		int before = shadowOf(context).getBroadcastIntents().size();
		ContactList apps = new ContactList();
		apps.add("com.example.missing");
		apps.add("com.example.notes");
		home.setIcons(apps);
		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		assertEquals(before + 2, sent.size());
		assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", sent.get(before).getAction());
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(before + 1).getAction());
		assertNotNull(sent.get(before + 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
	}
}
