package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import com.renmeno.location.FileInfo;

/**
 * File actions on local storage. moveOrDelete acts on src: action 1 deletes it, 3 moves it to dst.
 * Bit 0x08 of getFlags means files are fetched with put(url, path).
 */
public interface Preferences2 {

	int getFlags();

	void createDir(String path) throws ApiException;

	void moveOrDelete(String src, String dst, int action) throws ApiException;

	void put(String url, String path) throws ApiException;

	void remove(String path) throws ApiException;

	FileInfo[] getEntries(String dir) throws ApiException;

}
