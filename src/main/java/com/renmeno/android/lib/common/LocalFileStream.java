/*
 * Adapts java.io file streams to the Stream interface. open chooses a read, write or append mode
 * from the type string, and the other instance methods forward to the stream it created, wrapping
 * each IOException in an ApiException. Static helpers compute a hex SHA-1 of a file by opening
 * their own stream, independent of the instance.
 */
package com.renmeno.android.lib.common;

import com.renmeno.clientAPI.Stream;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Formatter;

/**
 * Wraps one local file as a Stream; open opens it, and read, write and flush then act on
 * whichever stream it opened.
 */
public final class LocalFileStream implements Stream {
	private File file = null;
	private FileOutputStream outputStream=null;
	private FileInputStream inputStream = null;
	private BufferedReader reader = null;
	private String path = null;
	
	@Override
	public void open(String fileName, String type) throws ApiException {
		path = fileName;

		try {
			file = new File(fileName);
			// The letters are tested in the order r, w, a, so "rw" opens for reading only and "wa"
			// truncates. A type with none of the three letters opens nothing.
			if (type.indexOf("r") != -1) {
				if (file.canRead())
					inputStream = new FileInputStream(file);
				else
					throw new ApiException("Cannot open file");
			} else if (type.indexOf("w") != -1) {
				// The file is created first because canWrite is false for a missing file. When the
				// file is not writable, outputStream stays null and no exception is raised.
				if (!file.exists())
					file.createNewFile();
				if (file.canWrite())
					outputStream = new FileOutputStream(file, false);
			} else if (type.indexOf("a") != -1) {
				if (!file.exists())
					file.createNewFile();
				if (file.canWrite())
					outputStream = new FileOutputStream(file, true);
			}
		} catch (IOException ioe) {
			throw new ApiException(ioe.toString());
		}
	}
	
	@Override
	public void close() throws ApiException {
		try {
			if (this.outputStream != null)
				this.outputStream.close();
			if (this.inputStream != null)
				this.inputStream.close();
		} catch (IOException ioe) {
			throw new ApiException(ioe.toString());
		}
	}

	@Override
	public void flush() throws ApiException {
		try {
			if (outputStream!=null)
				outputStream.flush();
		} catch (IOException ioe) {
			throw new ApiException(ioe.toString());
		}
	}

	@Override
	public int read(byte[] outputBuffer, int len) throws ApiException {
		try {
			// Requires open in read mode. It fills from offset 0, returns at most len bytes, and
			// returns -1 at end of file.
			return this.inputStream.read(outputBuffer, 0, len);
		} catch (IOException ioe) {
			throw new ApiException(ioe.toString());
		}
	}
	
	/**
	 * The reader is created on first use with the platform default charset. It buffers ahead from
	 * inputStream, so any read call made after readTextLine can skip bytes the reader has already
	 * taken.
	 */
	public String readTextLine() throws ApiException {
		if (reader==null) {
			reader = new BufferedReader(new InputStreamReader(inputStream));
		}
		try {
			return reader.readLine();
		} catch (IOException e) {
			throw new ApiException(e);
		}		
	}

	@Override
	public void write(byte[] buffer, int len) throws ApiException {
		try {
			this.outputStream.write(buffer, 0, len);
		} catch (IOException ioe) {
			throw new ApiException(ioe.toString());
		}
	}
	
	/**
	 * The file is hashed in 8 KB chunks. Any failure, such as an unknown algorithm name or a
	 * missing file, is logged and rethrown as an ApiException, and the stream is closed either
	 * way.
	 */
	private static byte[] computeDigest(String file, String digestName) throws ApiException {
		InputStream is = null;
		byte[] buffer = null;
		try {
			MessageDigest md = MessageDigest.getInstance(digestName);
			 is = new FileInputStream(file);
			byte[] buff = new byte[8192];
			for (int read = -1; (read = is.read(buff)) != -1;) 
				md.update(buff, 0, read);
			buffer = md.digest();
		} catch (Exception e) {
			Logger.warning("sha1 "+file, e);
			throw new ApiException(e);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
		}
		return buffer;
	}	
	
	public static String sha1Hex(String file) throws ApiException {
	    byte[] b = computeDigest(file, "SHA1");
	    Formatter formatter = new Formatter();
	    // Each byte becomes two lowercase hex digits, and negative bytes are formatted unsigned
	    // (-1 gives "ff"), so a 20-byte SHA-1 yields 40 characters.
	    for (byte x : b)
	      formatter.format("%02x",x);
	    String ret=formatter.toString();
	    formatter.close();
	    return ret;
	}

	/**
	 * Returns the SHA-1 hex of the file at the path given to open, not a line of text.
	 */
	@Override
	public String readLine() throws ApiException {
		return sha1Hex(path);
	}
	
	public java.io.FileInputStream getInputStream() {
		// Returns null unless open was called in read mode.
		return this.inputStream;
	}
}
