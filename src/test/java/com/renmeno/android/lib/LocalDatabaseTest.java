package com.renmeno.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renmeno.clientAPI.Connection;
import com.renmeno.clientAPI.Cursor2;
import com.renmeno.clientAPI.ObjectBuffer;
import com.renmeno.clientAPI.ProfileManager;
import com.renmeno.clientAPI.ValueWriter;
import com.renmeno.location.ContactList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10: the local SQL database, as PlatformFactory.getProfileManager() opens it. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final PlatformFactory platform = new PlatformFactory(app, null);

	private static ContactList scripts(String... sql) {
		ContactList l = new ContactList();
		for (String s : sql) l.add(s);
		return l;
	}

	private static String names(Cursor2 c) throws Exception {
		StringBuilder b = new StringBuilder();
		while (c.moveNext()) b.append(c.getReader().getString(c.getReader().getColumnIndex("name"))).append(';');
		c.rewind();
		return b.toString();
	}

	@Test
	public void createsInsertsQueriesAndUpgrades() throws Exception {
		ProfileManager db = platform.getProfileManager();
		assertNull(db.getAlias("Test.db"));
		db.load("Test.db", 1, scripts("CREATE TABLE t (id INTEGER PRIMARY KEY, name TEXT)"), null);

		ObjectBuffer binds = new ObjectBuffer();
		binds.add(Long.valueOf(1));
		binds.add("O'Brien");
		db.loadValues("INSERT INTO t VALUES (?, ?)", binds);
		ValueWriter row = db.getStore();
		row.putInt("id", 2);
		row.putString("name", "Ann");
		db.saveValues("t", row);
		Connection s = db.getSettings("INSERT INTO t VALUES (?, ?)");
		s.sendLong(1, 3);
		s.sendString(2, "Bo");
		s.open();
		s.close();

		assertEquals("O'Brien;Ann;Bo;", names(db.query("SELECT name FROM t ORDER BY id")));
		assertEquals("O'Brien;", names(db.query("SELECT name FROM t WHERE name = " + db.quote("O'Brien"))));
		assertTrue(db.getAlias("Test.db") != null);

		ProfileManager again = platform.getProfileManager();
		again.load("Test.db", 2, scripts(), v -> scripts(v == 1 ? "ALTER TABLE t ADD COLUMN note TEXT" : "bad"));
		again.select("UPDATE t SET note = 'n' WHERE id = 1");
		Cursor2 c = again.query("SELECT note FROM t WHERE note IS NOT NULL");
		assertEquals(1, c.getCount());
		c.rewind();
	}

	@Test
	public void aFailedUpgradeKeepsTheOldVersionSoTheNextOpenRunsItAgain() throws Exception {
		ProfileManager db = platform.getProfileManager();
		db.load("Up.db", 1, scripts("CREATE TABLE t (x)"), null);
		db.select("INSERT INTO t VALUES (0)");
		ProfileManager failed = platform.getProfileManager();
		failed.load("Up.db", 2, scripts(), v -> scripts("NOT SQL", "ALTER TABLE t ADD COLUMN note TEXT"));
		try {
			failed.query("SELECT x FROM t").rewind();
			throw new AssertionError();
		} catch (android.database.SQLException expected) {
		}
		ProfileManager again = platform.getProfileManager();
		again.load("Up.db", 2, scripts(), v -> scripts("ALTER TABLE t ADD COLUMN note TEXT"));
		again.select("INSERT INTO t (x, note) VALUES (1, 'n')");
	}

	@Test
	public void badSqlIsAnApiExceptionAndAFailedCreateScriptStopsTheRest() throws Exception {
		ProfileManager db = platform.getProfileManager();
		db.load("Bad.db", 1, scripts("CREATE TABLE a (x)", "NOT SQL", "CREATE TABLE b (x)"), null);
		assertFalse(names(db.query("SELECT name FROM sqlite_master WHERE type = 'table'")).contains("b;"));
		try {
			db.select("NOT SQL");
			throw new AssertionError();
		} catch (com.renmeno.error.ApiException expected) {
		}
	}
}
