package com.renmeno.contacts;

import com.renmeno.location.ContactList;

/**
 * A group of DEIs with an arbitrary (user-chosen) label. A group may contain more than one member.
 */
public final class Group {
    public String groupUuid;
    public String groupName;
    public ContactList members;

    public Group() {
        // members is never null for a new Group, so createGroup and parseGroup can add to it
        // directly.
        this.members = new ContactList();
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("GroupOBJ: ");
        buf.append("guid: ").append(this.groupUuid);
        buf.append("display name: ").append(this.groupName).append(" ");
        buf.append("address list size: ").append(this.members.size());

        return buf.toString();
    }
}
