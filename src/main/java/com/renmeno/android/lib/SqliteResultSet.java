package com.renmeno.android.lib;

import android.database.Cursor;

import com.renmeno.clientAPI.Cursor2;
import com.renmeno.clientAPI.CursorReader;

/**
 * Implementation of the {@link Cursor2} interface with a SQLite cursor
 */
public final class SqliteResultSet implements Cursor2, CursorReader {
	/**
	 * Acts as its own reader, so getReader shares the cursor position that moveNext advances.
	 */
	final SqliteDatabaseAdapter owner;
	private Cursor cursor;

	/**
	 * Constructor
	 * 
	 * @param paramSqliteDatabaseAdapter The owning database adapter object
	 * @param paramCursor The underlying SQLite cursor
	 */
	public SqliteResultSet(SqliteDatabaseAdapter paramSqliteDatabaseAdapter, Cursor paramCursor) {
		owner = paramSqliteDatabaseAdapter;
		cursor = paramCursor;
	}

	@Override
	public final void rewind() {
		// Closes the cursor; nothing here reopens it, so the result set cannot be read afterwards.
		cursor.close();
	}

	@Override
	public final int getCount() {
		return cursor.getCount();
	}

	@Override
	public final boolean moveToFirst() {
		return cursor.moveToFirst();
	}

	@Override
	public final boolean moveNext() {
		return cursor.moveToNext();
	}

	@Override
	public final CursorReader getReader() {
		return this;
	}

	@Override
	public final int getColumnIndex(String paramString) {
		// Returns -1 when the column is not in the result.
		return cursor.getColumnIndex(paramString);
	}

	@Override
	public final byte[] getBlob(int paramInt) {
		return cursor.getBlob(paramInt);
	}

	@Override
	public final String getString(int paramInt) {
		return cursor.getString(paramInt);
	}

	@Override
	public final int getInt(int paramInt) {
		return cursor.getInt(paramInt);
	}

	@Override
	public final long getLong(int paramInt) {
		return cursor.getLong(paramInt);
	}

	@Override
	public final boolean isNull(int paramInt) {
		return cursor.isNull(paramInt);
	}
}
