/*
 * Compiles one SQL statement and opens a transaction at construction, so a batch of bind and
 * execute rounds commits together: bind with sendLong and sendString, execute with open, reset
 * bindings with flush, and commit with close.
 */
package com.renmeno.android.lib;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.renmeno.clientAPI.Connection;

final class SqliteStatement implements Connection {
	final SqliteDatabaseAdapter owner;
	SQLiteDatabase database;
	SQLiteStatement statement;

	public SqliteStatement(SqliteDatabaseAdapter owner, DatabaseHelper dbHelper, String sql) {
		this.owner = owner;
		database = dbHelper.getDatabase();
		statement = database.compileStatement(sql);
		database.beginTransaction();
	}

	@Override
	public final void open() {
		statement.execute();
	}

	@Override
	public final void flush() {
		statement.clearBindings();
	}

	@Override
	public final void close() {
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	@Override
	public final void sendLong(int index, long value) {
		statement.bindLong(index, value);
	}

	@Override
	public final void sendString(int index, String value) {
		statement.bindString(index, value);
	}

	@Override
	public final void reconnect() {
		// Binds NULL to the third parameter only, so the statement needs at least three
		// placeholders.
		statement.bindNull(3);
	}
}
