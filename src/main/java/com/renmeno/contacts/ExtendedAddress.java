/*
 * Adds messages and sip flags to Address, both false at construction, and includes them in the
 * debug string and the equality test.
 */
package com.renmeno.contacts;

/**
 * Address with messaging and SIP flags.
 */
public final class ExtendedAddress extends Address {
	public boolean messages;
	public boolean sip;

	public ExtendedAddress() {
		messages = false;
		sip = false;
	}

    @Override
    public final String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append(super.toString()).append(" ");
        buf.append("messages: ").append(this.messages).append(" ");
        buf.append("sip: ").append(this.sip);

        return buf.toString();
    }

	@Override
	public final boolean equals(Object obj) {
	    boolean retVal = false;
		if (obj == null) {
			retVal = false;
		} else if (obj instanceof ExtendedAddress) {
			ExtendedAddress data = (ExtendedAddress) obj;
			// Equal only when the base fields match and then both flags match; each ternary keeps
			// a false result false. A plain Address argument always gives false.
			retVal = super.equals(obj);
			retVal = retVal ? (messages == data.messages) : retVal;
            retVal = retVal ? (sip == data.sip) : retVal;
		}
		return retVal;
	}
}
