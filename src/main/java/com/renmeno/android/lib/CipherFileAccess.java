package com.renmeno.android.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import com.renmeno.android.lib.common.AesEncryption;
import com.renmeno.clientAPI.Crypto;
import com.renmeno.clientAPI.Uploader;
import com.renmeno.error.ApiException;

/**
 * File based Uploader implementation built on top of {@link CipherInputStream}
 * and {@link CipherOutputStream}
 */
public final class CipherFileAccess implements Uploader
{
	private CipherInputStream cipherInput;
	private CipherOutputStream cipherOutput;
	private File file = null;
	private BufferedReader reader = null;

	/**This function is not supported
	 *
	 * @param s
	 * @param n
	 * @throws ApiException always
	 *
	 * @see Uploader#open(String, String)
	 */
	@Override
	public final void open(String s, String n) throws ApiException
	{
		throw new ApiException ( "not supported" );
	}

	/** This function opens the file for encrypted reading or writing
	 *
	 * @param fileName is the name of file
	 * @param mode contains "r" to read or "w" to write; "a" (append) is not supported
	 * @param cs	which encrypts and decrypts the file
	 * @throws ApiException
	 *
	 * @see AesEncryption#getCipher(boolean)
	 */
	@Override
	public final void open(String fileName, String mode, Crypto cs) throws ApiException
	{
		// A Crypto that is not an AesEncryption throws ClassCastException, which is not wrapped in
		// ApiException.
		AesEncryption aes = (AesEncryption) cs;
		try
		{
			file = new File(fileName);
			// Read mode is checked first, so a mode containing both "r" and "w" opens for reading
			// only. A mode with none of r, w or a opens nothing.
			if (mode.indexOf("r") != -1)
			{
				if (!file.canRead())
				{
					throw new ApiException("Cannot open file");
				}
				Cipher cipher = aes.getCipher(false);
				cipherInput = new CipherInputStream(new FileInputStream(file), cipher);
			}
			else if (mode.indexOf("w") != -1)
			{
				if (!file.exists())
				{
					file.createNewFile();
				}
				if (!file.canWrite())
				{
					throw new ApiException("Cannot write file");
				}
				Cipher cipher = aes.getCipher(true);
				// FileOutputStream truncates an existing file, so writing replaces its previous
				// content.
				cipherOutput = new CipherOutputStream(new FileOutputStream(file), cipher);
			}
			else if (mode.indexOf("a") != -1)
			{
				throw new ApiException("Append not supported");
			}
		}
		catch (IOException e)
		{
			// Only IOException is wrapped here; the checks above throw ApiException directly.
			throw new ApiException(e.toString());
		}
	}

	/** This function closes input and output cipher streams
	 * @throws ApiException
	 *
	 * @see CipherInputStream#close()
	 * @see CipherOutputStream#close()
	 */
	@Override
	public final void close() throws ApiException
	{
		try
		{
			// Closing the output stream runs the cipher's final step and writes the last block.
			// Without it, the end of the data is lost.
			if (cipherOutput != null)
				cipherOutput.close();
			if (cipherInput != null)
				cipherInput.close();
		}
		catch (IOException e)
		{
			throw new ApiException(e.toString());
		}
	}

	/**This function flushes the cipher output stream
	 *
	 * @throws ApiException
	 */
	@Override
	public final void flush() throws ApiException
	{
		try
		{
			// Only bytes the cipher has already produced are flushed; an incomplete final block is
			// written only by close().
			if (cipherOutput != null)
				cipherOutput.flush();
		}
		catch (IOException e)
		{
			throw new ApiException(e.toString());
		}
	}

	/**This function writes the first n bytes of an array to the cipher output stream.
	 *
	 * @param data is the bytes to write
	 * @param n
	 * @throws ApiException
	 *
	 * @see CipherOutputStream#write(byte[], int, int)
	 */
	@Override
	public final void write(byte[] data, int n) throws ApiException
	{
		try
		{
			// Requires a prior open() in write mode, and n must not exceed data.length.
			cipherOutput.write(data, 0, n);
		}
		catch (IOException e)
		{
			throw new ApiException(e.toString());
		}
	}

	/**This function reads up to n bytes from the cipher input stream.
	 *
	 * @param data is the box to contain data
	 * @param n
	 * @return	number of bytes read, -1 if the end of stream.
	 * @throws ApiException
	 *
	 * @see CipherInputStream#read(byte[], int, int)
	 */
	@Override
	public final int read(byte[] data, int n) throws ApiException
	{
		try
		{
			// May return fewer than n bytes before the end, so read again until it returns -1.
			return cipherInput.read(data, 0, n);
		}
		catch (IOException e)
		{
			throw new ApiException(e.toString());
		}
	}

	/**This function is not supported
	 *
	 * @return never returns
	 * @throws ApiException always
	 */
	@Override
	public final String readLine() throws ApiException
	{
		throw new ApiException("not supported");
	}
}
