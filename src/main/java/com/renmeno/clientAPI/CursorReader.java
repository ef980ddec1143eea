package com.renmeno.clientAPI;

/**
 * Reads typed column values by index; getColumnIndex maps a name to its index.
 */
public interface CursorReader {

	public int getInt(int n);
	
	public String getString(int n);
	
	public byte[] getBlob(int i);
	
	public int getColumnIndex(String name);

	public boolean isNull(int i);

	public long getLong(int i);
	
}
