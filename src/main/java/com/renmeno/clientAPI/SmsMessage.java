package com.renmeno.clientAPI;

import java.util.Date;

/**
 *	Objects of this class represent SMS messages.
 */
public final class SmsMessage {
	
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("CTSms:");
		buffer.append(" ID ").append(this.id);
		buffer.append(" message ").append(this.body);
		buffer.append(" from ").append(this.sender);
		buffer.append(" date ").append(this.date);
		buffer.append(" fromID ").append(this.senderId);
		
		return buffer.toString();
	}
	
	public int id;
	public String body;
	public String sender;
	public Date date;
	public String senderId;
	
	/**
	 * An id of -1 and null fields mark a message that has not been filled in; toString prints the
	 * nulls as "null".
	 */
	public SmsMessage() {
		id = -1;
		body = null;
		sender = null;
		date = null;
		senderId = null;
	}
}
