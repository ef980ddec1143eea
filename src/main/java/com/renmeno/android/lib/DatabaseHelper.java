/*
 * Opens the SQLite database for SqliteDatabaseAdapter, running the adapter's schema scripts when
 * the file is first created and the upgrade scripts stored under the old version when the version
 * rises. getDatabase caches one writable handle that every adapter operation shares.
 */
package com.renmeno.android.lib;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renmeno.location.ContactList;
import com.renmeno.location.Logger;
import com.renmeno.location.RecordIterator;

final class DatabaseHelper extends SQLiteOpenHelper {
	final SqliteDatabaseAdapter owner;
	private SQLiteDatabase database;

	public DatabaseHelper(SqliteDatabaseAdapter owner, Context context, String name, int version) {
		super(context, name, null, version);
		this.owner = owner;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// A failing creation script is logged and the remaining scripts are skipped; the exception
		// is not rethrown, so creation completes normally.
		try {
			RecordIterator ri = owner.schemaScripts.iterator();
			while (ri.hasNext())
				db.execSQL((String) ri.next());
		} catch (Exception e) {
			Logger.warning("DatabaseHandler.onCreate", e);
		}
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.debug("DatabaseHandler.onUpgrade " + oldVersion + " " + newVersion);
		// Scripts are looked up by oldVersion alone, so moving from version 1 to 3 runs only the
		// row stored for 1.
		ContactList upgradeScripts = owner.upgradeScripts.getRow(oldVersion);
		try {
			RecordIterator ri = upgradeScripts.iterator();
			while (ri.hasNext()) {
				String script = (String) ri.next();
				Logger.debug("DatabaseHandler.onUpgrade " + script);
				db.execSQL(script);
			}
		} catch (Exception e) {
			Logger.warning("DatabaseHandler.onUpgrade", e);
			// rolls the upgrade back and keeps oldVersion, so the next open runs it again
			throw new SQLException("DatabaseHandler.onUpgrade", e);
		}
	}

	/**
	 * Synchronized so concurrent first calls open a single handle; later calls return the cached
	 * one.
	 */
	public final synchronized SQLiteDatabase getDatabase() {
		if (database == null)
			database = getWritableDatabase();
		return database;
	}
}
