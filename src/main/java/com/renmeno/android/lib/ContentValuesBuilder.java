/*
 * Collects typed column values into an Android ContentValues; SqliteDatabaseAdapter.saveValues
 * reads the public values field directly to insert one row.
 */
package com.renmeno.android.lib;

import android.content.ContentValues;

import com.renmeno.clientAPI.ValueWriter;

final class ContentValuesBuilder implements ValueWriter {
	final SqliteDatabaseAdapter owner;
	/**
	 * Putting a key a second time replaces its earlier value.
	 */
	public ContentValues values;

	ContentValuesBuilder(SqliteDatabaseAdapter owner) {
		this.owner = owner;
		values = new ContentValues();
	}

	@Override
	public final void putInt(String key, int value) {
		values.put(key, value);
	}

	@Override
	public final void putString(String key, String value) {
		values.put(key, value);
	}

	@Override
	public final void putBytes(String key, byte[] value) {
		values.put(key, value);
	}

	@Override
	public final void putLong(String key, long value) {
		values.put(key, value);
	}
}
