package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * A file-like stream: open opens the path with a mode ("r", "w", "wb", "a"); read returns
 * -1 at the end.
 */
public interface Stream {

	void open(String path, String mode) throws ApiException;

	int read(byte[] buffer, int len) throws ApiException;

	void write(byte[] buffer, int len) throws ApiException;

	String readLine() throws ApiException;

	void flush() throws ApiException;

	void close() throws ApiException;

}
