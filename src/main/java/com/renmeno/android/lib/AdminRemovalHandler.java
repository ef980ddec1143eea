package com.renmeno.android.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.renmeno.android.lib.common.LocalFileStream;
import com.renmeno.clientAPI.Credentials;
import com.renmeno.clientAPI.Stream;
import com.renmeno.error.ApiException;

import java.io.File;

/**
 * The app's one key/value store (values kept as text; null removes a key) and its file area in the
 * data directory.
 */
public final class AdminRemovalHandler implements Credentials {
	private final Context context;
	private final SharedPreferences prefs;

	public AdminRemovalHandler(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
	}

	public void put(String key, String value) {
		if (value == null) prefs.edit().remove(key).commit();
		else prefs.edit().putString(key, value).commit();
	}

	public void putValue(String key, String value) {
		put(key, value);
	}

	public String getString(String key) {
		return prefs.getString(key, null);
	}

	public void setBoolean(String key, boolean value) {
		put(key, String.valueOf(value));
	}

	public void putBoolean(String key, boolean value) {
		put(key, String.valueOf(value));
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defValue) {
		String value = getString(key);
		return value == null ? defValue : value.equals("true") || value.equals("1");
	}

	public boolean isEnabled(String key) {
		return getBoolean(key);
	}

	public String getDataDir() {
		return context.getFilesDir().getPath();
	}

	public String getStoragePath(String name) throws ApiException {
		File dir = context.getFilesDir();
		if (dir == null || !(dir.isDirectory() || dir.mkdirs())) throw new ApiException("no data directory");
		return new File(dir, name).getPath();
	}

	@Override
	public String getPath(String name) {
		return getBasePath() + name;
	}

	@Override
	public String get(String key) throws ApiException {
		return getString(key);
	}

	@Override
	public String getBasePath() {
		return getDataDir() + "/";
	}

	@Override
	public Stream open(String name, String mode) throws ApiException {
		LocalFileStream stream = new LocalFileStream();
		stream.open(getBasePath() + name, mode);
		return stream;
	}

	@Override
	public String getToken() {
		return null; // nothing reads a token from this store
	}
}
