package com.renmeno.android.lib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import com.renmeno.android.lib.PlatformFactory;
import com.renmeno.clientAPI.ItemList;
import com.renmeno.location.Contact;
import com.renmeno.location.ContactAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactBookProviderTest {

	/** The device address book: raw contacts and their data rows in SQLite. */
	public static class FakeContacts extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, version INTEGER DEFAULT 1, account_type TEXT, account_name TEXT)");
			db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT)");
			db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			List<String> path = uri.getPathSegments();
			if (path.size() == 3) {
				List<String> all = new ArrayList<>();
				all.add(path.get(1));
				for (String a : args) all.add(a);
				return db.query("data", null, "raw_contact_id=? AND (" + selection + ")", all.toArray(new String[0]), null, null, null);
			}
			if (path.size() == 2) return db.query(path.get(0), projection, "_id=?", new String[] {path.get(1)}, null, null, null);
			return db.query(path.get(0), projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete(uri.getPathSegments().get(0), selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	private ItemList book;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		book = new PlatformFactory(RuntimeEnvironment.getApplication(), null).getItemList();
	}

	private static String value(Contact c, int type) {
		c.rewind();
		for (ContactAttribute a = c.nextAttribute(); a != null; a = c.nextAttribute())
			if (a.type == type) return a.value;
		return null;
	}

	@Test
	public void writesAContactReadsItBackAndDeletesIt() throws Exception {
		Contact c = new Contact();
		c.addAttribute(0, "Ada");
		c.addAttribute(1, "Lovelace");
		c.addAttribute(12, "555 0100");
		c.addAttribute(49, "ada@example.org");
		c.addAttribute(28, "London", 0);

		Contact added = book.addItem(c);
		assertEquals("Lovelace", value(added, 1));
		assertEquals("555 0100", value(added, 12));
		assertEquals("work e-mail reads back as home/work", "ada@example.org", value(added, 48));
		assertEquals("London", value(added, 28));

		book.sort();
		assertEquals(1, book.size());
		assertEquals(added.getId(), book.first().getId());
		assertNull(book.first());
		assertEquals("Ada", value(book.findItem(added.getId()), 0));

		book.removeByName(added.getId());
		book.sort();
		assertEquals(0, book.size());
		assertNull(book.findItem(added.getId()));
	}

	@Test
	public void removingAContactLeavesAnotherPersonWhoseAggregateIdIsTheRawIdAlone() throws Exception {
		Contact c = new Contact();
		c.addAttribute(0, "Ada");
		Contact added = book.addItem(c);
		ContentValues other = new ContentValues();
		other.put("_id", Long.parseLong(added.getId()));
		android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		resolver.insert(ContactsContract.Contacts.CONTENT_URI, other);

		book.removeByName(added.getId());
		try (Cursor left = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
			assertEquals(1, left.getCount());
		}
	}

	@Test
	public void aBurstOfChangesReachesTheListenerOnceAfterTwoSeconds() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		CountDownLatch done = new CountDownLatch(1);
		book.addCallback(() -> {
			calls.incrementAndGet();
			done.countDown();
		});
		android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		resolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		resolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		long start = System.currentTimeMillis();
		assertTrue(done.await(30, TimeUnit.SECONDS));
		assertTrue(System.currentTimeMillis() - start >= 1900);
		Thread.sleep(300);
		assertEquals(1, calls.get());
	}
}
