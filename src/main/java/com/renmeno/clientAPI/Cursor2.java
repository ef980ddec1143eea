package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * Row cursor whose current row is read through getReader.
 */
public interface Cursor2 {
	
	public CursorReader getReader();
	
	public boolean moveToFirst();
	
	public boolean moveNext();
	
	public int getCount();
	
	public void rewind() throws ApiException;

}
