package com.renmeno.clientAPI;

import java.util.Date;

/**
 *	Objects of this class represent call log entries.
 */
public final class CallLogEntry {
	
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("CTCallLog:");
		buffer.append(" duration ").append(this.duration);
		buffer.append(" number ").append(this.number);
		buffer.append(" date ").append(this.date);
				
		return buffer.toString();
	}
	
	public int duration;
	public String number;
	public Date date;
	
	/**
	 * Defaults are zero duration with a null number and date; toString prints the nulls as "null".
	 */
	public CallLogEntry() {
		this.duration = 0;
		this.number = null;
		this.date = null;
	}
}
