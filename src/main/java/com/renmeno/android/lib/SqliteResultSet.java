/*
 * Wraps an Android Cursor as both the row iterator and its column reader, so getReader returns
 * this object and every read applies to the cursor's current row. Callers position with
 * moveToFirst and moveNext, look up column indices by name, then read typed values; rewind closes
 * the cursor, after which it can no longer be read.
 */
package com.renmeno.android.lib;

import android.database.Cursor;

import com.renmeno.clientAPI.Cursor2;
import com.renmeno.clientAPI.CursorReader;

/**
 * Implementation of the {@link Cursor2} interface with a SQLite cursor
 */
public final class SqliteResultSet implements Cursor2, CursorReader {
	final SqliteDatabaseAdapter owner;
	private Cursor cursor;

	/**
	 * Constructor
	 * 
	 * @param owner The owning database adapter object
	 * @param cursor The underlying SQLite cursor
	 */
	public SqliteResultSet(SqliteDatabaseAdapter owner, Cursor cursor) {
		this.owner = owner;
		this.cursor = cursor;
	}

	@Override
	public final void rewind() {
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
	public final int getColumnIndex(String name) {
		// Returns -1 when the result has no column of that name.
		return cursor.getColumnIndex(name);
	}

	@Override
	public final byte[] getBlob(int column) {
		return cursor.getBlob(column);
	}

	@Override
	public final String getString(int column) {
		return cursor.getString(column);
	}

	@Override
	public final int getInt(int column) {
		return cursor.getInt(column);
	}

	@Override
	public final long getLong(int column) {
		return cursor.getLong(column);
	}

	@Override
	public final boolean isNull(int column) {
		// Lets callers tell a NULL column apart from a stored zero or empty value before reading
		// it.
		return cursor.isNull(column);
	}
}
