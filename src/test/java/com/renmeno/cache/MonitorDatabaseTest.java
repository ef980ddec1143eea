package com.renmeno.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renmeno.android.lib.PlatformFactory;
import com.renmeno.clientAPI.CellInfo;
import com.renmeno.clientAPI.Crypto;
import com.renmeno.clientAPI.NeighborCell;
import com.renmeno.location.AppInfo;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonitorDatabaseTest {
	private MonitorDatabase db;

	@Before
	public void setUp() throws Exception {
		PlatformFactory api = new PlatformFactory(RuntimeEnvironment.getApplication(), null);
		Crypto cipher = api.getCrypto();
		cipher.storeKey("messages key".toCharArray(), "salt".getBytes());
		db = new MonitorDatabase(api, cipher);
	}

	private static NeighborCell neighbor(long key) {
		NeighborCell n = new NeighborCell(key);
		n.level = 3;
		n.firstSeen = new Date(1000);
		n.lastSeen = new Date(2000);
		return n;
	}

	@Test
	public void networksCellsAndFingerprintsAreKeptWithEncryptedKeys() throws Exception {
		WifiRecord w = new WifiRecord();
		w.mac = "00:11:22:33:44:55";
		w.ssid = "office";
		w.hidden = true;
		w.firstTime = new Date(1000);
		w.lastTime = new Date(5000);
		w.cells.put(12345L, neighbor(12345L));
		db.storeWifi(w);
		assertEquals(w, db.getWifi("00:11:22:33:44:55"));
		assertNull(db.getWifi("66:77:88:99:aa:bb"));
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("MonitorDB").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = raw.rawQuery("SELECT mac, ssid FROM WifiTable", null);
		assertTrue(c.moveToFirst());
		assertFalse(c.getString(0).contains("00:11") || c.getString(1).equals("office"));
		c.close();
		raw.close();

		CellInfo cell = new CellInfo();
		cell.cellId = 777;
		cell.level = 2;
		cell.signal = -80;
		cell.operator = "Net";
		cell.firstSeen = new Date(1000);
		cell.lastSeen = new Date(3000);
		cell.neighbors.put(778L, neighbor(778L));
		db.storeCell(cell);
		assertEquals(cell, db.getCell(777));

		AppInfo app = new AppInfo();
		app.appId = "org.example.app";
		app.fingerprint = "ab12";
		db.storeApplicationFingerprint(app, 1);
		assertEquals("ab12", db.getApplicationsFingerprint(1).get("org.example.app"));
		assertTrue(db.getApplicationsFingerprint(2).isEmpty());
		db.deleteApplicationFingerprint("org.example.app", 1);
		assertTrue(db.getApplicationsFingerprint(1).isEmpty());
	}

	@Test
	public void unsentMessagesComeOldestFirstAndAFailedOneGoesLast() throws Exception {
		db.addUnsentMessage("<a/>");
		Thread.sleep(5);
		db.addUnsentMessage("<b/>");
		Thread.sleep(5);
		assertEquals("<a/>", db.getNextUnsentMessage());
		db.setSendFailed("<a/>");
		assertEquals("<b/>", db.getNextUnsentMessage());
		db.setSendSuccessful("<b/>");
		assertEquals("<a/>", db.getNextUnsentMessage());
		db.setSendSuccessful("<a/>");
		assertNull(db.getNextUnsentMessage());
	}

	@Test
	public void aBurstOfUnsentMessagesIsKeptWholeAndInOrder() throws Exception {
		for (int i = 0; i < 20; i++)
			db.addUnsentMessage("<m" + i + "/>");
		for (int i = 0; i < 20; i++) {
			assertEquals("<m" + i + "/>", db.getNextUnsentMessage());
			db.setSendSuccessful("<m" + i + "/>");
		}
	}
}
