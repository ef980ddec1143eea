package com.renmeno.clientAPI;

/**
 * Sends values tagged by an int id; open, flush, close and reconnect manage the link.
 */
public interface Connection {

	public void open();

	public void sendLong(int id, long value);

	public void sendString(int id, String value);
	
	public void flush();
	
	public void close();
	
	public void reconnect();
}
