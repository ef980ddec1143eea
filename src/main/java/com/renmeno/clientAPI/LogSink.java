package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * Receives the Logger's lines.
 */
public interface LogSink {

	void append(String line) throws ApiException;

}
