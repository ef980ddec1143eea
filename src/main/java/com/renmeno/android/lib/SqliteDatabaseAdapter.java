/*
 * Exposes a local SQLite database through the ProfileManager interface. load only records the
 * schema and upgrade scripts and creates the DatabaseHelper; the file is opened on the first
 * operation, so load must come before every other call. Plain and parameterized statements,
 * queries, inserts and compiled statements all use the helper's single cached handle, and their
 * failures are logged and rethrown as ApiException. getStore hands out a ContentValuesBuilder that
 * saveValues casts back, so saveValues accepts only writers obtained from getStore.
 */
package com.renmeno.android.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.renmeno.clientAPI.Connection;
import com.renmeno.clientAPI.Cursor2;
import com.renmeno.clientAPI.ObjectBuffer;
import com.renmeno.clientAPI.ProfileManager;
import com.renmeno.clientAPI.RowProvider;
import com.renmeno.clientAPI.ValueWriter;
import com.renmeno.error.ApiException;
import com.renmeno.location.ContactList;
import com.renmeno.location.Logger;

import java.io.File;

/**
 * Implementation of the {@link ProfileManager} interface which interfaces with local database and implemented using SQLite adapter
 */
public final class SqliteDatabaseAdapter implements ProfileManager {
	private Context context;
	private DatabaseHelper dbHelper;
	/**
	 * Read by DatabaseHelper during onCreate and onUpgrade.
	 */
	ContactList schemaScripts;
	RowProvider upgradeScripts;

	/**
	 * Constructor
	 * 
	 * @param context The application context object
	 */
	public SqliteDatabaseAdapter(Context context) {
		this.context = context;
	}

	@Override
	public final void load(String name, int version, ContactList schema, RowProvider upgrades) {
		schemaScripts = schema;
		upgradeScripts = upgrades;
		dbHelper = new DatabaseHelper(this, this.context, name, version);
	}

	@Override
	public final void select(String sql) throws ApiException {
		if (Logger.isDebugEnabled())
			Logger.debug("execSQL:\r\n" + sql);

		SQLiteDatabase db = dbHelper.getDatabase();
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			Logger.warning("execSQL " + sql, e);
			throw new ApiException(e);
		}
	}

	@Override
	public final void loadValues(String sql, ObjectBuffer bindArgs) throws ApiException {
		if (Logger.isDebugEnabled())
			Logger.debug("execSQL:\r\n" + sql);

		SQLiteDatabase db = dbHelper.getDatabase();
		try {
			// The buffer's elements bind to the statement's placeholders in order.
			db.execSQL(sql, bindArgs.toArray());
		} catch (Exception e) {
			Logger.warning("execSQL " + sql, e);
			throw new ApiException(e);
		}
	}

	@Override
	public final Cursor2 query(String sql) throws ApiException {
		if (Logger.isDebugEnabled())
			Logger.debug("selectSQL:\r\n" + sql);

		SQLiteDatabase db = dbHelper.getDatabase();
		try {
			Cursor cursor = db.rawQuery(sql, null);
			// The returned result set owns the cursor; the caller releases it through rewind.
			return (cursor != null ? new SqliteResultSet(this, cursor) : null);
		} catch (Exception e) {
			Logger.warning("selectSQL " + sql, e);
			throw new ApiException(e);
		}
	}

	@Override
	public final ValueWriter getStore() {
		return new ContentValuesBuilder(this);
	}

	@Override
	public final void saveValues(String table, ValueWriter values) throws ApiException {
		ContentValuesBuilder builder = (ContentValuesBuilder) values;
		if (Logger.isDebugEnabled())
			Logger.debug("insert " + table + "\r\n" + builder.values);

		SQLiteDatabase db = dbHelper.getDatabase();
		try {
			// insert reports a rejected row as a -1 row id rather than by throwing, and that id is
			// not passed back to the caller.
			db.insert(table, null, builder.values);
		} catch (Exception e) {
			Logger.warning("insert " + table, e);
			throw new ApiException(e);
		}
	}

	@Override
	public final Connection getSettings(String sql) throws ApiException {
		if (Logger.isDebugEnabled())
			Logger.debug("compileStatement:\r\n" + sql);
		try {
			// SqliteStatement opens a transaction in its constructor that stays open until its
			// close is called.
			return new SqliteStatement(this, dbHelper, sql);
		} catch (Exception e) {
			Logger.warning("compileStatement " + sql, e);
			throw new ApiException(e);
		}
	}

	@Override
	public final String quote(String value) {
		// sqlEscapeString wraps the value in single quotes and doubles inner quotes, so O'Neil
		// becomes 'O''Neil'.
		return DatabaseUtils.sqlEscapeString(value);
	}

	@Override
	public final String getAlias(String name) {
		// Returns the full path only when the file already exists, otherwise null, so callers can
		// test for the database before load.
		String path = context.getDatabasePath(name).toString();
		return (new File(path).exists() ? path : null);
	}
}
