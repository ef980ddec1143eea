package com.renmeno.clientAPI;

/**
 * Named setters for int, long, byte array and string values.
 */
public interface ValueWriter {
	
	public void putInt(String n, int prof);
	
	public void putLong(String id, long n);
	
	public void putBytes(String id, byte[] password);
	
	public void putString(String id, String s);

}
