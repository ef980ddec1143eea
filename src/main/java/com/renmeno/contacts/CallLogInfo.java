/*
 * Describes one call: who started it, when, how long in milliseconds and how it ended, with a
 * debug string that turns the integer codes into labels.
 */
package com.renmeno.contacts;

import java.util.Date;

/**
 * An individual call in a call log.
 */
public final class CallLogInfo {
    public int callInitiator;
    public Date date;
    /**
     * Stays 0 milliseconds when no duration is set.
     */
    public long lenMilli = 0;
    public int endState;

    /**
     * The string representation of this object
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        String strVal = null;

        buf.append("CallLogInfoObj: ");
        buf.append("callInitiator: ");
        // Initiator code 1 prints Local, 2 prints Remote, and any other value prints Unknown.
        switch (callInitiator) {
        case 1:
            strVal = "Local";
            break;
        case 2:
            strVal = "Remote";
            break;
        default:
            strVal = "Unknown";
            break;
        }
        buf.append(strVal).append(" ");
        buf.append("date: ").append(this.date).append(" ");
        buf.append("lenMilli: ").append(this.lenMilli).append(" ");
        buf.append("endState: ");
        // End-state codes 1 to 4 print OK, Busy, No Answer and Fail; any other value prints
        // Unknown followed by the raw number, so 7 gives Unknown 7.
        switch (this.endState) {
        case 1:
            strVal = "OK";
            break;
        case 2:
            strVal = "Busy";
            break;
        case 3:
            strVal = "No Answer";
            break;
        case 4:
            strVal = "Fail";
            break;
        default:
            strVal = "Unknown " + this.endState;
            break;
        }
        buf.append(strVal).append(" ");

        return buf.toString();
    }
}
