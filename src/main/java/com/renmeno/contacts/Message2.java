/*
 * Record of one message, holding its text, its raw bytes, the sender ids, the date and whether it
 * was received, with a toString for logging.
 */
package com.renmeno.contacts;

import java.util.Date;

/**
 * This is combined class to carry the message info and byte array of the message and address info
 */
public final class Message2 {
	
	public String fromId;
	public String senderId;
	public Date date;
	public String message;
	public byte[] messageBytes;
	public boolean received;
	
	public int status = -1;

    @Override
    public final String toString(){
    	StringBuffer sBuffer = new StringBuffer();
    	sBuffer.append("MessageOBJ: ");
    	sBuffer.append("fromID: ").append(this.fromId).append(" ");
    	sBuffer.append("senderID: ").append(this.senderId).append(" "); 
    	sBuffer.append("date: ").append(this.date).append(" ");
    	if(this.message != null) {
    		sBuffer.append("message: ").append(this.message).append(" ");
    	}
    	// messageBytes must be set before toString is called, because its length is always read.
    	// The text itself is printed only when it is non-null.
    	sBuffer.append("message size: ").append(this.messageBytes.length).append(" ");
    	sBuffer.append("received: ").append(this.received);
    	sBuffer.append("status: ").append(this.status);
        return sBuffer.toString();
    }

}
