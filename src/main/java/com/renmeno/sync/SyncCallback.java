package com.renmeno.sync;

import java.util.Enumeration;

/**
 * Notified about contact and group changes.
 */
public interface SyncCallback {
    /**
     * Called with the added and removed contacts.
     */
    void onContactsChanged(Enumeration added, Enumeration removed);

    /**
     * Called with the added and deleted groups, the added and deleted contacts and a group name.
     */
    void onGroupsChanged(Enumeration addedGroups, Enumeration deletedGroups,
                         Enumeration addedContacts, Enumeration deletedContacts, String groupName);

    void onDone();

}
