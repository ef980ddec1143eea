/*
 * Holds one contact's device id, display name, email and two flags as public fields, with a debug
 * string and an equality test built on the three text fields.
 */
package com.renmeno.contacts;

/**
 * Address object
 */
public class Address {

    public String dei;
    public String displayName;
    public String email;
    public boolean smsgEncryption;
    public boolean extraFlag;

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("AddressOBJ: ");
        buf.append("dei: ").append(this.dei).append(" ");
        buf.append("display name: ").append(this.displayName).append(" ");
        buf.append("email: ").append(this.email);
        buf.append("smsgEncryption: ").append(this.smsgEncryption);

        return buf.toString();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if ((obj != null) && (obj instanceof Address)) {
            Address objAddress = (Address) obj;
            // Only dei, displayName and email decide equality and both flags are ignored; a null
            // text field on this object throws NullPointerException, while a null field on obj
            // just gives false.
            if (this.dei.equals(objAddress.dei) && this.displayName.equals(objAddress.displayName)
                    && this.email.equals(objAddress.email)) {
                isEqual = true;
            }
        }
        return isEqual;
    }
}
