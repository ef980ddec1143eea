/*
 * Plain record of an invitation, with a readable toString for logs and an equals that compares the
 * fields one by one.
 */
package com.renmeno.contacts;

import java.util.Date;

/**
 * Holds information about an invitation request.
 */
public final class Invitation {
	
	public String dei;
	public int direction;
	public String displayName;
	public String email;
	public Date date;
	public int status = 0;
	/**
	 * This starts as an empty string rather than null, so equals can call inviteMessage.equals on
	 * a new instance.
	 */
	public String inviteMessage = "";
	public boolean message;
	public boolean sip;
	public boolean smsgEncryption;

    @Override
    public final String toString(){
    	StringBuffer sBuffer = new StringBuffer();
    	sBuffer.append("InvitationOBJ: ");
    	sBuffer.append("dei: ").append(this.dei).append(" ");
    	sBuffer.append("direction: ").append(this.direction).append(" ");
    	sBuffer.append("displayName: ").append(this.displayName).append(" ");
    	sBuffer.append("email: ").append(this.email).append(" "); 
    	sBuffer.append("date: ").append(this.date).append(" ");
    	sBuffer.append("status: ").append(this.status);
    	sBuffer.append("isMessage: ").append(this.message);
    	sBuffer.append("isSip: ").append(this.sip);
    	sBuffer.append("inviteMsg: ").append(this.inviteMessage);
    	sBuffer.append("isSmsgEncryption: ").append(this.smsgEncryption);
        return sBuffer.toString();
    }
    
    @Override
    public final boolean equals(Object o) {
    	if (o == null || !(o instanceof Invitation)) {
    		return false;
    	}
    	
    	Invitation i = (Invitation)o;
    	
    	// dei, displayName, email and date of this object must be non-null, or equals throws
    	// NullPointerException. smsgEncryption is not part of the comparison, so two invitations
    	// that differ only there count as equal.
    	boolean isEqual = dei.equals(i.dei)
    		&& direction == i.direction
    		&& displayName.equals(i.displayName)
    		&& email.equals(i.email)
    		&& date.equals(i.date)
    		&& status == i.status
    		&& message == i.message
    		&& sip == i.sip
    		&& inviteMessage.equals(i.inviteMessage);
    			
    	return isEqual;
    }

}
