package com.renmeno.android.lib.common;

import com.renmeno.clientAPI.Preferences2;
import com.renmeno.error.ApiException;
import com.renmeno.location.FileInfo;

import java.io.File;
import java.util.Date;

/**
 * File actions on local storage. Downloads go through a stream (getFlags has no 0x08 bit), so put is
 * not supported.
 */
public final class FileSystemAccess implements Preferences2 {

	@Override
	public int getFlags() {
		return 0;
	}

	@Override
	public void createDir(String path) throws ApiException {
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs()) throw new ApiException("cannot create " + path);
	}

	@Override
	public void moveOrDelete(String src, String dst, int action) throws ApiException {
		File file = new File(src);
		if (action == 1) {
			if (!file.delete()) throw new ApiException("cannot delete " + src);
		} else if (!file.renameTo(new File(dst))) {
			throw new ApiException("cannot move " + src);
		}
	}

	@Override
	public void put(String url, String path) throws ApiException {
		throw new ApiException("unsupported");
	}

	@Override
	public void remove(String path) throws ApiException {
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) remove(f.getPath());
				else f.delete();
			}
		}
		if (!dir.delete()) throw new ApiException("cannot remove " + path);
	}

	@Override
	public FileInfo[] getEntries(String dir) throws ApiException {
		File[] files = new File(dir).listFiles();
		if (files == null) throw new ApiException("no directory " + dir);
		FileInfo[] entries = new FileInfo[files.length];
		for (int i = 0; i < files.length; i++) {
			entries[i] = new FileInfo();
			entries[i].name = files[i].getName();
			entries[i].attributes = files[i].isDirectory() ? "F" : "";
			entries[i].modified = new Date(files[i].lastModified());
		}
		return entries;
	}
}
