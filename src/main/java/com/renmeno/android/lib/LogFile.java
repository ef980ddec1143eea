package com.renmeno.android.lib;

import android.content.Context;

import com.renmeno.clientAPI.LogSink;
import com.renmeno.error.ApiException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Appends the log lines to a file in the app's files dir.
 */
public final class LogFile implements LogSink {
	private final Writer out;

	public LogFile(Context context, String fileName) throws IOException {
		out = new FileWriter(new File(context.getFilesDir(), fileName), true);
	}

	@Override
	public void append(String line) throws ApiException {
		try {
			out.write(line + System.lineSeparator());
			out.flush();
		} catch (IOException e) {
			throw new ApiException(e);
		}
	}
}
