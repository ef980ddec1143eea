package com.renmeno.contacts;

import java.util.Date;

/**
 * A single conversation entry from contact list. A conversation contains the person or group from which the last message
 * was received, the date when it was received and the number of unread messages.
 */
public final class Conversation {
    /** GUID or DEI */
    public String fromId;

    /** Address of the sender, null for a group conversation */
    public Address fromAddress;

    /** Group of the conversation, used when the address is null */
    public Group fromGroup;

    /** Date of last message. */
    public Date date;

    /** Total unread messages */
    public int numUnread;

    /**
     * Create a string representing the object.
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("ConversationOBJ: ");
        buf.append("fromID: ").append(this.fromId).append(" ");
        buf.append("date: ").append(this.date).append(" ");
        // Only one of the two is printed, and a non-null address takes precedence.
        if (this.fromAddress != null) {
            buf.append("fromAddr ").append(this.fromAddress);
        } else {
            buf.append("fromGroup ").append(this.fromGroup);
        }
        buf.append(" numUnread: ").append(this.numUnread);

        return buf.toString();
    }
}
