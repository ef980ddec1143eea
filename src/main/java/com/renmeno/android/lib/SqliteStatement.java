package com.renmeno.android.lib;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.renmeno.clientAPI.Connection;

final class SqliteStatement implements Connection {
	final SqliteDatabaseAdapter owner;
	SQLiteDatabase database;
	SQLiteStatement statement;

	public SqliteStatement(SqliteDatabaseAdapter paramSqliteDatabaseAdapter, DatabaseHelper paramDatabaseHelper, String paramString) {
		owner = paramSqliteDatabaseAdapter;
		database = paramDatabaseHelper.getDatabase();
		statement = database.compileStatement(paramString);
		// The transaction ends only in close, which always marks it successful. Each open executes
		// once with the current bindings.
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
	public final void sendLong(int paramInt, long paramLong) {
		statement.bindLong(paramInt, paramLong);
	}

	@Override
	public final void sendString(int paramInt, String paramString) {
		statement.bindString(paramInt, paramString);
	}

	@Override
	public final void reconnect() {
		// Binds SQL NULL to parameter 3; binding indices start at 1.
		statement.bindNull(3);
	}
}
