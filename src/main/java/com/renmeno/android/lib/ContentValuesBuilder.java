package com.renmeno.android.lib;

import android.content.ContentValues;

import com.renmeno.clientAPI.ValueWriter;

final class ContentValuesBuilder implements ValueWriter {
	final SqliteDatabaseAdapter owner;
	/**
	 * Public so that saveValues can pass the collected map to insert. Each put replaces an earlier
	 * value for the same key.
	 */
	public ContentValues values;

	ContentValuesBuilder(SqliteDatabaseAdapter paramSqliteDatabaseAdapter) {
		owner = paramSqliteDatabaseAdapter;
		values = new ContentValues();
	}

	@Override
	public final void putInt(String paramString, int paramInt) {
		values.put(paramString, Integer.valueOf(paramInt));
	}

	@Override
	public final void putString(String paramString1, String paramString2) {
		values.put(paramString1, paramString2);
	}

	@Override
	public final void putBytes(String paramString, byte[] paramArrayOfByte) {
		values.put(paramString, paramArrayOfByte);
	}

	@Override
	public final void putLong(String paramString, long paramLong) {
		values.put(paramString, Long.valueOf(paramLong));
	}
}
