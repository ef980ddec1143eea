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
	public final void load(String paramString, int paramInt, ContactList paramContactList, RowProvider paramRowProvider) {
		schemaScripts = paramContactList;
		upgradeScripts = paramRowProvider;
		// The scripts are assigned before the helper exists, so onCreate and onUpgrade find them
		// when the first getDatabase call opens the file.
		dbHelper = new DatabaseHelper(this, this.context, paramString, paramInt);
	}

	@Override
	public final void select(String paramString) throws ApiException {
		if (Logger.isDebugEnabled())
			Logger.debug("execSQL:\r\n" + paramString);

		// load must have run first. getDatabase is called outside the try, so its errors are not
		// wrapped in ApiException.
		SQLiteDatabase localSQLiteDatabase = dbHelper.getDatabase();
		try {
			localSQLiteDatabase.execSQL(paramString);
		} catch (Exception localException) {
			Logger.warning("execSQL " + paramString, localException);
			throw new ApiException(localException);
		}
	}

	@Override
	public final void loadValues(String paramStructuredQuery, ObjectBuffer paramBindVariable) throws ApiException {
		if (Logger.isDebugEnabled())
			Logger.debug("execSQL:\r\n" + paramStructuredQuery);

		SQLiteDatabase localSQLiteDatabase = dbHelper.getDatabase();
		try {
			localSQLiteDatabase.execSQL(paramStructuredQuery, paramBindVariable.toArray());
		} catch (Exception localException) {
			Logger.warning("execSQL " + paramStructuredQuery, localException);
			throw new ApiException(localException);
		}
	}

	@Override
	public final Cursor2 getProfile(String paramString) throws ApiException {
		if (Logger.isDebugEnabled())
			Logger.debug("selectSQL:\r\n" + paramString);

		SQLiteDatabase localSQLiteDatabase = dbHelper.getDatabase();
		try {
			Cursor localCursor = localSQLiteDatabase.rawQuery(paramString, null);
			// Returns null when rawQuery gives no cursor. The caller owns the result set and its
			// open cursor.
			return (localCursor != null ? new SqliteResultSet(this, localCursor) : null);
		} catch (Exception localException) {
			Logger.warning("selectSQL " + paramString, localException);
			throw new ApiException(localException);
		}
	}

	@Override
	public final ValueWriter getStore() {
		return new ContentValuesBuilder(this);
	}

	@Override
	public final void saveValues(String paramString, ValueWriter paramProperties) throws ApiException {
		// Only writers from getStore work here. Any other ValueWriter fails this cast before the
		// try.
		ContentValuesBuilder localContentValuesBuilder = (ContentValuesBuilder) paramProperties;
		if (Logger.isDebugEnabled())
			Logger.debug("insert " + paramString + "\r\n" + localContentValuesBuilder.values);

		SQLiteDatabase localSQLiteDatabase = dbHelper.getDatabase();
		try {
			localSQLiteDatabase.insert(paramString, null, localContentValuesBuilder.values);
		} catch (Exception localException) {
			Logger.warning("insert " + paramString, localException);
			throw new ApiException(localException);
		}
	}

	@Override
	public final Connection getSettings(String paramString) throws ApiException {
		if (Logger.isDebugEnabled())
			Logger.debug("compileStatement:\r\n" + paramString);
		try {
			// The statement begins a transaction when it is created, so every returned Connection
			// must be closed to end it.
			return new SqliteStatement(this, dbHelper, paramString);
		} catch (Exception localException) {
			Logger.warning("compileStatement " + paramString, localException);
			throw new ApiException(localException);
		}
	}

	@Override
	public final String quote(String paramString) {
		// Quotes the value as an SQL string literal and doubles any embedded single quotes.
		return DatabaseUtils.sqlEscapeString(paramString);
	}

	@Override
	public final String getAlias(String paramString) {
		// Null when the database file does not exist yet, for example before the first open.
		String str = context.getDatabasePath(paramString).toString();
		return (new File(str).exists() ? str : null);
	}
}
