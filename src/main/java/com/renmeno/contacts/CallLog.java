/*
 * Groups the calls with one remote device: a Vector of CallLogInfo entries, the remote DEI, an
 * optional Address and an unread count, plus a debug string.
 */
package com.renmeno.contacts;

/**
 * Log of a single series of calls.
 */
public final class CallLog {
    public String remoteDei;
    public java.util.Vector calls; // of CallLogInfo
    public Address address;
    public int unreadCount;

    public CallLog() {
        this.calls = new java.util.Vector();
    }

    public java.util.Date getStartDate() {
        // The start date is whatever entry sits at index 0; an empty Vector makes elementAt throw
        // ArrayIndexOutOfBoundsException.
        return ((CallLogInfo) this.calls.elementAt(0)).date;
    }

    /**
     * The string representation of this object.
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("CallLogObj: ");
        buf.append("remoteDei: ").append(this.remoteDei).append(" ");
        for (int i = 0; i < this.calls.size(); ++i) {
            buf.append(this.calls.elementAt(i));
        }
        // A null address is skipped, so the string then ends after the calls.
        if (this.address != null) {
            buf.append("addressObj: ").append(this.address);
        }

        return buf.toString();
    }
}
