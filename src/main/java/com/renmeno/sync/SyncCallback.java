package com.renmeno.sync;

import java.util.Enumeration;

/**
 * Notified about changes of the installed apps and of the app lists.
 */
public interface SyncCallback {
    /**
     * Called with the blacklisted apps and those removed from the device.
     */
    void onBlacklistChanged(Enumeration blacklist, Enumeration removed);

    /**
     * Called with the required apps missing and installed, the apps outside the exclusive set and
     * those removed, and the list name.
     */
    void onWhitelistChanged(Enumeration missing, Enumeration installed,
                            Enumeration unwanted, Enumeration removed, String listName);

    void onInstalledAppsChanged();

}
