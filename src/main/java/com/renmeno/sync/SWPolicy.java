/*
 * Enforces app lists on a device. It mirrors the installed apps reported by the ContactStore,
 * keeps a blacklist, a whitelist or exclusive set, a derived required set and a recommended set,
 * and asks the MessageSender to install, uninstall, release or clear data of those apps.
 * refreshPolicy is the timed pass: syncInstalledApps refreshes m_installedApps, checkBlacklist and
 * checkWhitelist prune or move entries against it, and the notify methods report pending changes
 * to the SyncCallback before the pending maps are cleared. Each list is saved as an XML file, and
 * loadAppList parses a file only when its first line matches a sha1 kept in Credentials.
 * Intervals, messages and flags live in the same Credentials store as strings and are read back in
 * the constructor.
 */
package com.renmeno.sync;

import com.renmeno.clientAPI.ClientApi;
import com.renmeno.clientAPI.DeviceInfo;
import com.renmeno.clientAPI.MessageSender;
import com.renmeno.clientAPI.Notifier;
import com.renmeno.clientAPI.Options;
import com.renmeno.clientAPI.Preferences;
import com.renmeno.clientAPI.Preferences2;
import com.renmeno.clientAPI.ContactStore;
import com.renmeno.clientAPI.Credentials;
import com.renmeno.clientAPI.XmlParser;
import com.renmeno.clientAPI.Stream;
import com.renmeno.error.ApiException;
import com.renmeno.location.CellKeyMap;
import com.renmeno.location.ContactList;
import com.renmeno.location.Logger;
import com.renmeno.location.RecordIterator;
import com.renmeno.location.TimeLocationCondition;
import com.renmeno.location.AppInfo;
import com.renmeno.location.XmlWriter;
import com.renmeno.policy.PolicyManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Implements Notifier so the MessageSender can call back on package events once
 * registerEventListener has registered it; each of the three callbacks resyncs the installed apps
 * first.
 */
public final class SWPolicy implements Notifier {

    /**
     * Stores the collaborators and restores settings from Credentials but loads no app list, so
     * reloadLists must run before the maps hold anything. clientApi is used only to build the
     * PolicyManager, and conditionChecker is kept for reading and writing the blacklist condition.
     */
    public SWPolicy(SyncCallback notifier, Options deviceController,
                    MessageSender swManager, ContactStore appProvider,
                    Credentials storage, XmlParser xmlParser,
                    Preferences2 fileSystem, Preferences security,
                    DeviceInfo deviceInfo, ClientApi clientApi,
                    ConditionChecker conditionChecker, boolean readOnly) {
        m_notifier = notifier;
        m_deviceController = deviceController;
        m_swManager = swManager;
        m_appProvider = appProvider;
        m_xmlParser = xmlParser;
        m_storage = storage;
        m_fileSystem = fileSystem;
        m_security = security;
        m_deviceInfo = deviceInfo;
        m_conditionChecker = conditionChecker;
        m_readOnly = readOnly;

        // Capability bits from getCapabilities(): 1 sets m_canInstall, 4 sets m_canUninstall and 8 sets
        // m_silentInstall. Without m_swManager all three stay false.
        if (m_swManager != null) {
            m_canInstall = ((m_swManager.getCapabilities() & 1) != 0);
            m_canUninstall = ((m_swManager.getCapabilities() & 4) != 0);
            m_silentInstall = ((m_swManager.getCapabilities() & 8) != 0);
        }
        // One try covers every read. A non-numeric stored interval makes parseInt throw, which
        // skips all later reads and leaves those fields at their defaults of 0 or null.
        try {
            String value = m_storage.get(BLACKLIST_INTERVAL_STORAGE);
            if (value != null) {
                // The setters write the value back to storage and update m_enabled as a side
                // effect.
                setBlacklistInterval(Integer.parseInt(value));
            }
            value = m_storage.get(BLACKLIST_MESSAGE_INTERVAL_STORAGE);
            if (value != null) {
                setBlacklistMessageInterval(Integer.parseInt(value));
            }
            m_blacklistMessage = m_storage.get(BLACKLIST_MESSAGE_STORAGE);
            value = m_storage.get(WHITELIST_INTERVAL_STORAGE);
            if (value != null) {
                setWhitelistInterval(Integer.parseInt(value));
            }
            value = m_storage.get(WHITELIST_MESSAGE_INTERVAL_STORAGE);
            if (value != null) {
                setWhitelistMessageInterval(Integer.parseInt(value));
            }
            m_whitelistMessage = m_storage.get(WHITELIST_MESSAGE_STORAGE);
            m_exclusiveMessage = m_storage.get(EXCLUSIVE_MESSAGE_STORAGE);
            // m_enabled is recomputed from both intervals once both are loaded, because the
            // blacklist setter above ran while the whitelist interval was still 0.
            m_enabled = (m_whitelistInterval > 0) || (m_blacklistInterval > 0);
            // Storing the password again also sets m_retryDelay: 1000 when a password was stored,
            // 10000 otherwise.
            setAppLockPassword(m_storage.get(APP_LOCK_PASSWORD_STORAGE));
            // Only the presence of a stored value turns the flag on, not its content.
            m_noWifiBlacklist = (m_storage.get(NO_WIFI_BLACKLIST_STORAGE) != null);
        } catch (Exception ex) {
            Logger.error("m_storage.getValueForKey", ex);
        }
        // Without capability bit 0x40, m_exclusiveMonitor stays null and notifyWith skips the
        // per-app policy.
        if (m_swManager != null && (m_swManager.getCapabilities() & 0x40) != 0) {
            m_exclusiveMonitor = new PolicyManager(clientApi, m_swManager);
        }
    }

    /**
     * Registers this object only when capability bit 0x10 is reported. Failures are logged, not
     * thrown, so the caller cannot tell whether callbacks will arrive.
     */
    public final void registerEventListener() {
        try {
            if (m_swManager != null && (m_swManager.getCapabilities() & 0x10) != 0) {
                m_swManager.setCallback(this);
            }
        } catch (Exception ex) {
            Logger.error("m_swManager.setEventListener", ex);
        }
    }

    /**
     * Keeps the password both in memory and in Credentials, passing null to put as well.
     * m_retryDelay becomes 1000 ms with a password and 10000 ms without.
     */
    public final void setAppLockPassword(String password) throws ApiException {
        m_appLockPassword = password;
        m_storage.put(APP_LOCK_PASSWORD_STORAGE, password);
        if (password != null) {
            m_retryDelay = 1000; // retry after one second
        } else {
            m_retryDelay = 10000;
        }
    }

    /**
     * Runs four steps under the instance lock. Step one re-checks the lists once their check
     * interval has passed. Steps two and three act on blacklisted and whitelisted apps, each on
     * its own message interval. Step four re-checks the lists when an action was tried. Example:
     * with m_blacklistInterval 60000 and m_lastBlacklistTime 1000, a call at 62000 gives 61000 >
     * 60000, so checkBlack is true.
     */
    public final void refreshPolicy(boolean notify) {
        synchronized (this) {
            try {
                long utcNow = System.currentTimeMillis();
                // A clock earlier than the last check also triggers a check, so setting the time
                // back cannot suspend the checks.
                boolean checkWhite = (utcNow - m_lastWhitelistTime > m_whitelistInterval) || (utcNow < m_lastWhitelistTime);
                boolean checkBlack = (utcNow - m_lastBlacklistTime > m_blacklistInterval) || (utcNow < m_lastBlacklistTime);
                if (checkWhite || checkBlack) {
                    // Installed apps are refreshed first because both checks compare list entries
                    // against m_installedApps.
                    if (syncInstalledApps()) {
                        m_notifier.onInstalledAppsChanged();
                    }
                    if (checkBlack) {
                        // The time stamp is taken before the check, so the next interval counts
                        // from the start of this pass.
                        m_lastBlacklistTime = utcNow;
                        checkBlacklist(false);
                        if (notify) {
                            notifyBlacklistChanges();
                        }
                    }
                    if (checkWhite) {
                        m_lastWhitelistTime = utcNow;
                        checkWhitelist(false);
                        if (notify) {
                            notifyRequiredChanges();
                        }
                    }
                }
                // The clock is read again so that the message interval is measured from after the
                // checks.
                utcNow = System.currentTimeMillis();
                // Needs a non-null blacklist. Actions repeat every m_blacklistMessageInterval ms
                // for as long as an app stays listed.
                if (m_blacklistApps != null && (utcNow - m_lastBlacklistMessageTime > m_blacklistMessageInterval || utcNow < m_lastBlacklistMessageTime)) {
                    m_lastBlacklistMessageTime = utcNow;
                    for (Enumeration e = m_blacklistApps.elements(); e.hasMoreElements(); ) {
                        StoredApp app = (StoredApp) e.nextElement();
                        try {
                            // Kill entries are never uninstalled, only handed to the enforce
                            // thread. Other entries are uninstalled with the blacklist message
                            // only when capability bit 4 was reported; otherwise nothing is done
                            // for them here.
                            if (app.kill) {
                                startEnforceThread();
                            } else if (m_canUninstall) {
                                m_swManager.uninstall(app, m_blacklistMessage);
                                startEnforceThread();
                            }
                            // Set after either branch or neither, so any non-empty blacklist
                            // forces the second blacklist check below. An exception for an app
                            // skips this line for that app.
                            checkBlack = true;
                        } catch (Exception e2) {
                            Logger.warning("uninstall " + app.name + " " + e2.getMessage() + " " + e2.toString(), e2);
                        }
                    }
                }
                utcNow = System.currentTimeMillis();
                // Unlike the blacklist step, this runs even when the lists are null.
                if (utcNow - m_lastWhitelistMessageTime > m_whitelistMessageInterval || utcNow < m_lastWhitelistMessageTime) {
                    m_lastWhitelistMessageTime = utcNow;
                    boolean installed = false;
                    if (m_whitelistApps != null) {
                        // installed is true when at least one app passed through installApps
                        // without an exception, even if m_canInstall is false.
                        installed = installApps(m_whitelistApps, m_whitelistMessage);
                    }
                    // A non-empty required set starts the enforce thread whether or not
                    // uninstalling is allowed.
                    if (m_requiredApps != null && m_requiredApps.size() > 0) {
                        startEnforceThread();
                        if (m_canUninstall) {
                            // In exclusive mode m_requiredApps holds installed apps outside the
                            // exclusive and recommended sets. These are uninstalled only when
                            // uninstalling is allowed.
                            uninstallExclusive();
                        }
                    }
                    // Overwrites the step-one value only when this step runs. When the message
                    // interval has not passed, a whitelist checked above is checked again below.
                    checkWhite = installed;
                }
                // The second pass picks up apps installed or uninstalled by the actions above and
                // reports them.
                if (checkWhite || checkBlack) {
                    if (syncInstalledApps()) {
                        m_notifier.onInstalledAppsChanged();
                    }
                    if (checkBlack) {
                        checkBlacklist(false);
                        if (notify) {
                            notifyBlacklistChanges();
                        }
                    }
                    if (checkWhite) {
                        checkWhitelist(false);
                        if (notify) {
                            notifyRequiredChanges();
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception ends the pass. Time stamps already set are kept, so a failed step
                // waits for its next interval.
                ex.printStackTrace();
                Logger.warning("SWPolicy.run " + ex.toString() + " " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Replaces the blacklist with appList and sets both blacklist time stamps to 0, so the next
     * refreshPolicy runs the check and the actions at once. A null appList only updates
     * m_blacklistCondition and releases the old entries, and the old map stays in place.
     */
    public final synchronized void setBlacklist(ContactList appList,
                                                String message, TimeLocationCondition when, boolean notify)
            throws ApiException {
        m_blacklistCondition = when;
        // Without silent install, each entry of the previous blacklist is released before it is
        // replaced.
        if (m_blacklistApps != null && !m_silentInstall) {
            for (Enumeration e = m_blacklistApps.elements(); e.hasMoreElements(); ) {
                StoredApp app = (StoredApp) e.nextElement();
                m_swManager.release(app);
            }
        }
        if (appList != null) {
            // Capacity is at least 1, so an empty list still gets a map.
            int capacity = (appList.size() > 0 ? appList.size() : 1);
            m_blacklistApps = new CellKeyMap(capacity, 1.0d, 3);
            // Creating m_blacklistNew anew drops removals that notifyBlacklistChanges has not yet
            // reported.
            m_blacklistNew = new CellKeyMap(capacity, 1.0d, 3);
            m_blacklistMessage = message;
            m_storage.put(BLACKLIST_MESSAGE_STORAGE, m_blacklistMessage);
            StoredApp app;
            for (RecordIterator e = appList.iterator(); e.hasNext(); ) {
                app = (StoredApp) e.next();
                m_blacklistApps.put(app.id, app);
            }
            m_lastBlacklistMessageTime = 0;
            m_lastBlacklistTime = 0;
            // force=true saves the new list even when no entry was pruned, which rewrites
            // blacklist.xml.
            checkBlacklist(true);
            if (notify) {
                // The monitor is re-entrant, so refreshPolicy can take the lock already held here.
                // Passing false runs the actions but leaves reporting to later calls.
                refreshPolicy(false);
            }
        }
    }

    /**
     * Builds either the exclusive set (when exclusiveMessage is non-null) or the plain whitelist
     * from appList, and the other map stays empty. checkWhitelist then derives m_requiredApps and,
     * in exclusive mode, fills m_whitelistApps with exclusive apps that are missing or older on
     * the device. Example: exclusive app X listed as 2.0 but installed as 1.9 gives
     * compareVersions("1.9","2.0") = -1, so X goes to the whitelist for install.
     */
    public final synchronized void setWhitelist(ContactList appList,
                                                String message, String exclusiveMessage, boolean notify)
            throws ApiException {
        if (m_whitelistApps != null && !m_silentInstall) {
            for (Enumeration e = m_whitelistApps.elements(); e.hasMoreElements(); ) {
                StoredApp app = (StoredApp) e.nextElement();
                m_swManager.release(app);
            }
        }
        // The required set is released too, since it is rebuilt below.
        if (m_requiredApps != null && !m_silentInstall) {
            for (Enumeration e = m_requiredApps.elements(); e.hasMoreElements(); ) {
                StoredApp app = (StoredApp) e.nextElement();
                m_swManager.release(app);
            }
        }
        if (appList != null) {
            // All five maps are rebuilt, so adds and removals not yet reported are dropped.
            int capacity = (appList.size() > 0 ? appList.size() : 1);
            m_whitelistApps = new CellKeyMap(capacity);
            m_whitelistAdds = new CellKeyMap(capacity);
            m_exclusiveApps = new CellKeyMap(capacity);
            m_requiredApps = new CellKeyMap(capacity);
            m_requiredRemovals = new CellKeyMap(capacity);
            m_whitelistMessage = message;
            m_storage.put(WHITELIST_MESSAGE_STORAGE, m_whitelistMessage);
            m_exclusiveMessage = exclusiveMessage;
            m_storage.put(EXCLUSIVE_MESSAGE_STORAGE, m_exclusiveMessage);
            StoredApp app;
            // Only exclusiveMessage chooses the mode. The stored value chooses the same way in
            // reloadLists and saveWhitelist.
            if (m_exclusiveMessage != null) {
                for (RecordIterator e = appList.iterator(); e.hasNext(); ) {
                    app = (StoredApp) e.next();
                    m_exclusiveApps.put(app.id, app);
                }
            } else {
                for (RecordIterator e = appList.iterator(); e.hasNext(); ) {
                    app = (StoredApp) e.next();
                    m_whitelistApps.put(app.id, app);
                }
            }
            m_lastWhitelistMessageTime = 0;
            m_lastWhitelistTime = 0;
            checkWhitelist(true);
            if (notify) {
                // When both the whitelist and the required set end up empty, the callback is still
                // told about exclusive mode, with null enumerations.
                if (m_whitelistApps.size() == 0 && m_requiredApps.size() == 0) {
                    m_notifier.onWhitelistChanged(null, null, null, null, "exclusive");
                }
                refreshPolicy(false);
            }
        }
    }

    /**
     * A null list keeps the current recommended set and writes nothing. A non-null list replaces
     * it and saves recommended.xml.
     */
    public final synchronized void setRecommendedList(ContactList appList) {
        if (appList != null) {
            int capacity = (appList.size() > 0 ? appList.size() : 1);
            m_recommendedApps = new CellKeyMap(capacity);
            StoredApp app;
            for (RecordIterator e = appList.iterator(); e.hasNext(); ) {
                app = (StoredApp) e.next();
                m_recommendedApps.put(app.id, app);
            }
            saveRecommended();
        }
    }

    /**
     * The flag is the inverse of allowMobile, and null is stored when it is off. Turning it on
     * starts the enforce thread at once; turning it off does not stop a running one.
     */
    public final void setNoWifiBlacklist(boolean allowMobile) throws ApiException {
        m_noWifiBlacklist = !allowMobile;
        m_storage.put(NO_WIFI_BLACKLIST_STORAGE, (m_noWifiBlacklist ? "1" : null));
        if (m_noWifiBlacklist) {
            startEnforceThread();
        }
    }

    /**
     * Hands the list to the PolicyManager built in the constructor when capability bit 0x40 was
     * reported.
     */
    public final void setMonitoredApps(ContactList apps) {
        m_exclusiveMonitor.applyPolicies(apps, m_appProvider);
    }

    // refreshes the installed apps and applies the exclusive policy to the given app
    @Override
    public final void notifyWith(String packageName) {
        if (syncInstalledApps()) {
            m_notifier.onInstalledAppsChanged();
        }
        // m_exclusiveMonitor exists only when capability bit 0x40 was reported.
        if (m_exclusiveMonitor != null) {
            m_exclusiveMonitor.applyAppPolicy(packageName);
        }
    }

    // refreshes the installed apps and re-checks the blacklist
    @Override
    public final void notifyListeners() {
        if (syncInstalledApps()) {
            m_notifier.onInstalledAppsChanged();
        }
        // The blacklist is checked even when installed apps did not change, and any pending
        // removals are then reported.
        checkBlacklist(false);
        notifyBlacklistChanges();
    }

    // refreshes the installed apps
    @Override
    public final void clear() {
        if (syncInstalledApps()) {
            m_notifier.onInstalledAppsChanged();
        }
    }

    /**
     * Installed apps load first because every later set call checks its list against
     * m_installedApps. Recommended loads before the exclusive set because checkWhitelist exempts
     * recommended apps from the required set. The choice between exclusive and plain whitelist
     * uses the m_exclusiveMessage read in the constructor.
     */
    public final void reloadLists() {
        loadApplications();
        loadBlacklist();
        loadRecommended();
        if (m_exclusiveMessage != null) {
            loadExclusive();
        } else {
            loadWhitelist();
        }
    }

    /**
     * Removes blacklisted apps that are no longer installed, collects them in m_blacklistNew for
     * notifyBlacklistChanges, and appends a dated line per app to blackhistory.txt. Saves
     * blacklist.xml when something was removed or force is set.
     */
    private synchronized void checkBlacklist(boolean force) {
        boolean removed = false;
        if (m_blacklistApps != null && m_blacklistApps.size() > 0) {
            StoredApp app;
            Enumeration e;
             /* collect blacklisted apps that are no longer installed */
            for (e = m_blacklistApps.elements(); e.hasMoreElements(); ) {
                app = (StoredApp) e.nextElement();
                // An empty installed map, as before loadApplications or syncInstalledApps has run,
                // makes every entry look uninstalled.
                if (!m_installedApps.containsKey(app.id)) {
                    // m_blacklistNew is non-null here because setBlacklist creates it together
                    // with m_blacklistApps.
                    m_blacklistNew.put(app.id, app);
                    removed = true;
                }
            }
             /* remove them from the blacklist and write removals to the history */
            if (removed) {
                Stream writer = null;
                try {
                    Calendar now = Calendar.getInstance();
                    now.setTime(new Date(System.currentTimeMillis()));
                    StringBuffer datebf = new StringBuffer();
                    // Calendar.MONTH counts from 0, so 1 is added; DATE 7 and MONTH 0 give 7/1/
                    // followed by the year.
                    datebf.append(now.get(Calendar.DATE)).append('/').append(now.get(Calendar.MONTH) + 1).append('/').
                            append(now.get(Calendar.YEAR));
                    String date = datebf.toString();
                    StringBuffer b = new StringBuffer();
                    // All of m_blacklistNew is walked, so entries left from an earlier unreported
                    // check are written to the history again.
                    for (e = m_blacklistNew.elements(); e.hasMoreElements(); ) {
                        app = (StoredApp) e.nextElement();
                        m_blacklistApps.remove(app.id);
                        b.append(date).append(" ").append(app.name).append("\r\n");
                    }
                    byte[] buf = b.toString().getBytes();
                    writer = m_storage.open("blackhistory.txt", "a");
                    writer.write(buf, buf.length);
                } catch (ApiException ex) {
                    Logger.warning("checkBlackList", ex);
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (ApiException ex) {
                        }
                    }
                }
            }
        }
        // force lets setBlacklist save the list even when nothing was pruned.
        if (removed || force) {
            saveBlacklist();
        }
    }

    /**
     * Compares the lists with m_installedApps. In exclusive mode, installed apps outside the
     * exclusive and recommended sets become required, and exclusive apps missing or outdated go
     * into m_whitelistApps. Required apps no longer installed move to m_requiredRemovals.
     * Whitelisted apps now installed at the listed version or higher move to m_whitelistAdds and
     * to whitehistory.txt.
     */
    private synchronized void checkWhitelist(boolean force) {
        boolean requiredChanged = false;
        if (m_exclusiveMessage != null && m_exclusiveApps != null) {
            StoredApp app;
            Enumeration i = m_installedApps.elements();
            while (i.hasMoreElements()) {
                app = (StoredApp) i.nextElement();
                // An app is exempt when it is exclusive, recommended, protected, or its attr
                // contains 'S'. For example, attr "XS" is exempt and attr "X" is not.
                if (!m_exclusiveApps.containsKey(app.id) &&
                        (m_recommendedApps == null || !m_recommendedApps.containsKey(app.id)) &&
                        !app.isProtected() &&
                        (app.attr == null || app.attr.indexOf('S') == -1)) {
                    m_requiredApps.put(app.id, app);
                    requiredChanged = true;
                }
            }
            Enumeration exclusive = m_exclusiveApps.elements();
            if (exclusive != null) {
                while (exclusive.hasMoreElements()) {
                    app = (StoredApp) exclusive.nextElement();
                    if (!m_installedApps.containsKey(app.id)) {
                        // Missing exclusive apps are queued for install; installed ones are queued
                        // only when compareVersions finds the device copy older.
                        m_whitelistApps.put(app.id, app);
                    } else {
                        StoredApp installed = (StoredApp) m_installedApps.get(app.id);
                        // A null version on either side makes compareVersions return 0, so such
                        // apps are not queued.
                        if (compareVersions(installed.version, app.version) < 0) {
                            m_whitelistApps.put(app.id, app);
                        }
                    }
                }
            }
        }
        // In plain mode nothing fills m_requiredApps, so this loop only finds entries in exclusive
        // mode.
        if (m_requiredApps != null && m_requiredApps.size() > 0) {
            StoredApp app;
            for (Enumeration e = m_requiredApps.elements(); e.hasMoreElements(); ) {
                app = (StoredApp) e.nextElement();
                if (!m_installedApps.containsKey(app.id)) {
                    m_requiredRemovals.put(app.id, app);
                    requiredChanged = true;
                }
            }
        }
        if (requiredChanged) {
            // With install=false, moveToHistory only removes the entries from m_requiredApps and
            // writes no file. m_requiredRemovals keeps them for notifyRequiredChanges.
            moveToHistory(m_requiredApps, m_requiredRemovals, false);
        }
        boolean added = false;
        if (m_whitelistApps != null && m_whitelistApps.size() > 0) {
            StoredApp app, installed;
            for (Enumeration e = m_whitelistApps.elements(); e.hasMoreElements(); ) {
                app = (StoredApp) e.nextElement();
                if (m_installedApps.containsKey(app.id)) {
                    installed = (StoredApp) m_installedApps.get(app.id);
                    // higher stays true when either version is null. Example: installed "1.2" and
                    // listed "1.10" compare 2 < 10, giving -1, so higher becomes false and the app
                    // stays on the whitelist.
                    boolean higher = true;
                    if (app.version != null && installed.version != null &&
                            compareVersions(installed.version, app.version) < 0) {
                        higher = false;
                    }
                    if (higher) {
                        m_whitelistAdds.put(app.id, app);
                        try {
                            // Once the app is installed, its getTempApkPath file is handed to
                            // moveOrDelete. Failures are ignored, so the install still counts.
                            m_fileSystem.moveOrDelete(getTempApkPath(app), null, 1);
                        } catch (Exception e2) {
                        }
                        added = true;
                    }
                }
            }
            if (added) {
                // install=true also appends a dated line per app to whitehistory.txt.
                moveToHistory(m_whitelistApps, m_whitelistAdds, true);
            }
        }
        // In exclusive mode this saves exclusive.xml rather than the derived whitelist.
        if (added || requiredChanged || force) {
            saveWhitelist();
        }
    }

    /**
     * Removes each entry of from out of to by id and leaves from untouched, so callers can still
     * report it. With install set, it appends one line per app to whitehistory.txt in the same
     * day/month/year format as checkBlacklist.
     */
    private void moveToHistory(CellKeyMap to, CellKeyMap from, boolean install) {
        Stream writer = null;
        try {
            String date = null;
            StringBuffer b = null;
            if (install) {
                Calendar now = Calendar.getInstance();
                now.setTime(new Date(System.currentTimeMillis()));
                StringBuffer datebf = new StringBuffer();
                datebf.append(now.get(Calendar.DATE)).append('/').append(now.get(Calendar.MONTH) + 1).append('/').
                        append(now.get(Calendar.YEAR));
                date = datebf.toString();
                b = new StringBuffer();
            }
            StoredApp app;
            for (Enumeration e = from.elements(); e.hasMoreElements(); ) {
                app = (StoredApp) e.nextElement();
                to.remove(app.id);
                if (install) {
                    b.append(date).append(" ").append(app.name).append("\r\n");
                }
            }
            if (install) {
                byte[] buf = b.toString().getBytes();
                writer = m_storage.open("whitehistory.txt", "a");
                writer.write(buf, buf.length);
            }
        } catch (ApiException ex) {
            Logger.warning("checkInstallList", ex);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (ApiException ex) {
                }
            }
        }
    }

    /**
     * Returns true when at least one app got through the loop without an exception. With
     * m_readOnly it does nothing and returns false. Without m_canInstall each app still counts as
     * handled, though no install is requested. Non-market apps also get the path from
     * getTempApkPath.
     */
    private boolean installApps(CellKeyMap whitelist, String message) {
        boolean handled = false;
        if (!m_readOnly) {
            for (Enumeration e = whitelist.elements(); e.hasMoreElements(); ) {
                StoredApp app = (StoredApp) e.nextElement();
                try {
                    if (m_canInstall) {
                        if (app.marketApp) {
                            m_swManager.install(app, app.urls, message);
                        } else {
                            m_swManager.install(app, app.urls, null, message, getTempApkPath(app));
                        }
                    }
                    handled = true;
                } catch (Exception e2) {
                    Logger.warning("install " + app.name + " " + e2.getMessage() + " " + e2.toString(), e2);
                }
            }
        }
        return handled;
    }

    /**
     * Uninstalls each app in the required set with the exclusive message, logging each failure and
     * going on with the next. The result is always false.
     */
    private boolean uninstallExclusive() {
        if (m_requiredApps != null) {
            for (Enumeration e = m_requiredApps.elements(); e.hasMoreElements(); ) {
                StoredApp app = (StoredApp) e.nextElement();
                try {
                    m_swManager.uninstall(app, m_exclusiveMessage);
                } catch (ApiException ex) {
                    Logger.warning("m_swManager.unInstall", ex);
                }
            }
        }
        return false;
    }

    /* search for changes in installed apps */
    private synchronized boolean syncInstalledApps() {
        // Stamps every reported app with a new generation number. An app whose version changed is
        // replaced by a fresh StoredApp, and afterwards any stored app with an older stamp is
        // removed. Example: stored A and B carry 4; the device reports only A with the same
        // version, so A gets 5 while B keeps 4 and is removed. Returns true after any add, replace
        // or removal, having saved applications.xml.
        int i;
        boolean changed = false;
        m_updateCount++;
        try {
            AppInfo[] filteredApps = m_appProvider.getAll();
            if (filteredApps != null) {
                for (i = 0; i < filteredApps.length; i++) {
                    try {
                        StoredApp curApp = (StoredApp) m_installedApps.get(filteredApps[i].id);
                        boolean store = false;
                        if (curApp != null) {
                            // A null reported version counts as unchanged, so apps without a
                            // version are only re-stamped, never replaced.
                            if (filteredApps[i].version == null || filteredApps[i].version.equals(curApp.version)) {
                                curApp.updateCount = m_updateCount;
                            } else {
                                // The old entry is removed, and a new StoredApp built from the
                                // reported data takes its place below.
                                m_installedApps.remove(filteredApps[i].id);
                                store = true;
                            }
                        } else {
                            store = true;
                        }
                        if (store) {
                            m_installedApps.put(filteredApps[i].id, new StoredApp(this, filteredApps[i], m_updateCount));
                            changed = true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            for (Enumeration e = m_installedApps.elements(); e.hasMoreElements(); ) {
                StoredApp app = (StoredApp) e.nextElement();
                if (app.updateCount != m_updateCount) {
                    m_installedApps.remove(app.id);
                    changed = true;
                }
            }
            if (changed) {
                saveApplications();
            }
        } catch (ApiException ex) {
        }
        return changed;
    }

    private synchronized void loadBlacklist() {
        ContactList list = loadAppList("blacklist.xml", BL_SHA1_STORAGE, true);
        try {
            // m_blacklistCondition is read after loadAppList, which replaced it because load_attr is
            // true. A null list leaves the current blacklist in place.
            setBlacklist(list, m_blacklistMessage, m_blacklistCondition, false);
        } catch (ApiException ex) {
            Logger.warning("setBlackList", ex);
        }
    }

    /**
     * A null list keeps the current maps; otherwise setWhitelist rebuilds the exclusive set and
     * derives the rest.
     */
    private synchronized void loadExclusive() {
        ContactList list = loadAppList("exclusive.xml", EXLSV_SHA1_STORAGE, false);
        try {
            setWhitelist(list, m_whitelistMessage, m_exclusiveMessage, false);
        } catch (ApiException ex) {
            Logger.warning("setRequiredList", ex);
        }
    }

    /**
     * Passing null as the exclusive message keeps setWhitelist in plain mode and also stores null
     * under EXCLUSIVE_MESSAGE_STORAGE.
     */
    private synchronized void loadWhitelist() {
        ContactList list = loadAppList("whitelist.xml", WL_SHA1_STORAGE, false);
        try {
            setWhitelist(list, m_whitelistMessage, null, false);
        } catch (ApiException ex) {
            Logger.warning("setRequiredList", ex);
        }
    }

    private synchronized void loadRecommended() {
        ContactList list = loadAppList("recommended.xml", RCMND_SHA1_STORAGE, false);
        try {
            setRecommendedList(list);
        } catch (Exception ex) {
            Logger.warning("setRecommendedList", ex);
        }
    }

    /**
     * Returns null on any failure, including a missing file, a sha1 mismatch or XML without an
     * applications element, so callers keep their current lists. With load_attr it also rebuilds
     * m_blacklistCondition from the same document.
     */
    private synchronized ContactList loadAppList(String name, String sha1_storage, boolean load_attr) {
        ContactList list = null;
        Stream reader = null;
        try {
            reader = m_storage.open(name, "r");
            // get sha1
            String sha1 = reader.readLine();
            // compare sha1
            String sha1_storage_content = m_storage.get(sha1_storage);
            // Passes only when both values are equal strings or both are null. A file line "ab"
            // with "ab" stored parses; a line "ab" with nothing stored, or no line while a value
            // is stored, throws and is logged below.
            if ((sha1 != null && !sha1.equals(sha1_storage_content))
                    || (sha1 == null && sha1 != sha1_storage_content)) {
                Logger.error("loadAppList: fileName " + name + " sha1 " + sha1 + " sha1_storage " + sha1_storage_content);
                throw new ApiException("sha1 of " + name + " does not match stored value");
            } else {
                Document root = m_xmlParser.parse(reader);
                // Only the first applications element is read. item(0) is null when there is none,
                // and the resulting exception is caught below.
                list = parseAppList(root.getElementsByTagName(APPLS_ELEMENT).item(0).getChildNodes());
                if (load_attr) {
                    // A fresh condition replaces the current one before applyCondition fills it.
                    // If applyCondition throws, the list parsed above is still returned.
                    m_blacklistCondition = new TimeLocationCondition();
                    m_conditionChecker.applyCondition(root, m_xmlParser, m_blacklistCondition);
                }
            }
        } catch (Exception ex) {
            Logger.warning("loadAppList error: " + name, ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (ApiException ex2) {
                }
            }
        }
        return list;
    }

    /**
     * Only the blacklist is saved with its condition, so the condition comes back on reload.
     */
    private synchronized void saveBlacklist() {
        storeAppList("blacklist.xml", BL_SHA1_STORAGE, m_blacklistApps.elements(), m_blacklistCondition);
    }

    /**
     * In exclusive mode the given exclusive set is saved, because m_whitelistApps is derived by
     * checkWhitelist and rebuilt after loading.
     */
    private synchronized void saveWhitelist() {
        if (m_exclusiveMessage != null) {
            storeAppList("exclusive.xml", EXLSV_SHA1_STORAGE, m_exclusiveApps.elements(), null);
        } else {
            storeAppList("whitelist.xml", WL_SHA1_STORAGE, m_whitelistApps.elements(), null);
        }
    }

    private synchronized void saveRecommended() {
        if (m_recommendedApps != null) {
            storeAppList("recommended.xml", RCMND_SHA1_STORAGE, m_recommendedApps.elements(), null);
        }
    }

    /**
     * Writes the full installed map, which loadApplications reads back.
     */
    private synchronized void saveApplications() {
        storeAppList("applications.xml", APPS_SHA1_STORAGE, m_installedApps.elements(), null);
    }

    /**
     * Writes one application element per app, holding the fields that are present, then the
     * optional condition, and opens the file with mode "w" only after the whole document is built.
     * Any exception is logged and not thrown. After the stream is closed, the value returned by
     * writer.readLine() is stored under sha1_storage, which loadAppList later compares with the
     * first line of the file.
     */
    private synchronized void storeAppList(String fileName, String sha1_storage, Enumeration appList, TimeLocationCondition when) {
        Stream writer = null;
        try {
            XmlWriter serializer = new XmlWriter();
            StoredApp app;
            serializer.startElement(APPLS_ELEMENT);
            for (; appList.hasMoreElements(); ) {
                app = (StoredApp) appList.nextElement();
                serializer.startElement(APP_ELEMENT);
                if (app.id != null) {
                    serializer.startElement(ID_ELEMENT).text(app.id).endElement(ID_ELEMENT);
                }
                if (app.name != null) {
                    serializer.startElement(NAME_ELEMENT).text(app.name).endElement(NAME_ELEMENT);
                }
                if (app.attr != null) {
                    serializer.startElement(ATTR_ELEMENT).text(app.attr).endElement(ATTR_ELEMENT);
                }
                // A null urls throws here, and the catch below then drops the whole file write.
                for (RecordIterator urls = app.urls.iterator(); urls.hasNext(); ) {
                    String url = (String) urls.next();
                    serializer.startElement(URL_ELEMENT).text(url).endElement(URL_ELEMENT);
                }
                // is_market is always written; is_kill only when true.
                serializer.startElement(IS_MARKET_ELEMENT).value(app.marketApp).endElement(IS_MARKET_ELEMENT);
                if (app.version != null) {
                    serializer.startElement(VERSION_ELEMENT).text(app.version).endElement(VERSION_ELEMENT);
                }
                if (app.kill) {
                    serializer.startElement(IS_KILL_ELEMENT).value(true).endElement(IS_KILL_ELEMENT);
                }
                // -1 means no numeric category and lets a custom category be written instead. 0,
                // which parseAppList gives an unknown tag, falls to the default branch and writes
                // a null text. Ids 1 to 16 must match the tags in parseAppList.
                if (app.categoryId != -1) {
                    XmlWriter category = serializer.startElement(CATEGORY_ELEMENT);
                    String tag;
                    /* map the category id to its xml tag */
                    switch (app.categoryId) {
                        case 1:
                            tag = "business";
                            break;
                        case 2:
                            tag = "communication";
                            break;
                        case 3:
                            tag = "education";
                            break;
                        case 4:
                            tag = "entertainment";
                            break;
                        case 5:
                            tag = "finance";
                            break;
                        case 6:
                            tag = "games";
                            break;
                        case 7:
                            tag = "health_fitness";
                            break;
                        case 8:
                            tag = "media_video";
                            break;
                        case 9:
                            tag = "medical";
                            break;
                        case 10:
                            tag = "news_magazines";
                            break;
                        case 11:
                            tag = "photography";
                            break;
                        case 12:
                            tag = "productivity";
                            break;
                        case 13:
                            tag = "shopping";
                            break;
                        case 14:
                            tag = "social";
                            break;
                        case 15:
                            tag = "sports";
                            break;
                        case 16:
                            tag = "tools";
                            break;
                        default:
                            Logger.warning("categoryIdToTag unknown categoryID " + app.categoryId);
                            tag = null;
                            break;
                    }
                    category.text(tag).endElement(CATEGORY_ELEMENT);
                } else if(app.customCategory != null) {
                    serializer.startElement(CATEGORY_CUSTOM_ELEMENT).text(app.customCategory).endElement(CATEGORY_CUSTOM_ELEMENT);
                }
                serializer.endElement(APP_ELEMENT);
            }
            // Only saveBlacklist passes a condition.
            if (when != null) {
                m_conditionChecker.writeCondition(serializer, when);
            }
            serializer.endElement(APPLS_ELEMENT);
            writer = m_storage.open(fileName, "w");
            serializer.write(writer);
            writer.flush();
        } catch (Exception ex) {
            Logger.warning("storeAppList", ex);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (ApiException ex2) {
                }
                // Runs only when the file was opened; a failure is logged by file name.
                try {
                    m_storage.put(sha1_storage, writer.readLine());
                } catch (Exception ex3) {
                    Logger.error("storeAppList error store sha1 " + fileName);
                }
            }
        }
    }

    private synchronized void loadApplications() {
        // A null list, for example after a sha1 mismatch, leaves m_installedApps untouched until
        // syncInstalledApps fills it.
        ContactList list = loadAppList("applications.xml", APPS_SHA1_STORAGE, false);
        if (list != null) {
            for (RecordIterator e = list.iterator(); e.hasNext(); ) {
                StoredApp app = (StoredApp) e.next();
                // Entries are added to whatever m_installedApps holds; it is not cleared first.
                m_installedApps.put(app.id, app);
            }
            // applications.xml holds no type or own-app mark: the device gives them before the
            // lists are checked, so the client and system apps stay protected.
            try {
                AppInfo[] device = m_appProvider.getAll();
                for (int i = 0; device != null && i < device.length; i++) {
                    StoredApp app = (StoredApp) m_installedApps.get(device[i].id);
                    if (app != null) {
                        app.type = device[i].type;
                        if (device[i].isExcluded()) app.markOwnApp();
                    }
                }
            } catch (ApiException ex) {
                Logger.warning("loadApplications", ex);
            }
        }
    }

    /**
     * Fills one StoredApp per application element and starts a new one after adding it, so
     * properties never carry over between apps. Both "application" and "app" element names are
     * accepted. Text nodes fail the name check and are skipped. An unknown category tag gives 0,
     * which storeAppList later writes with a null text.
     */
    public final ContactList parseAppList(NodeList appList) throws ApiException {
        ContactList list;
        list = new ContactList();
        StoredApp tapp = new StoredApp(this);
        for (int i = 0; i < appList.getLength(); i++) {
            String appElName = appList.item(i).getNodeName();
            if (appElName != null && (appElName.equals(APP_ELEMENT) || appElName.equals("app"))) {
                NodeList props = appList.item(i).getChildNodes();
                for (int j = 0; j < props.getLength(); j++) {
                    String propName = props.item(j).getNodeName();
                    String propVal = m_xmlParser.getText(props.item(j));
                    if (propName != null && propVal != null) {
                        if (propName.equals(ID_ELEMENT)) {
                            // The id also serves as the package name.
                            tapp.id = tapp.packageName = propVal;
                        } else if (propName.equals(NAME_ELEMENT)) {
                            tapp.name = propVal;
                        } else if (propName.equals(URL_ELEMENT)) {
                            tapp.urls.add(propVal);
                        } else if (propName.equals(IS_MARKET_ELEMENT)) {
                            // Only "1" or "true", case-sensitive, count as true; "TRUE" or "yes"
                            // give false.
                            tapp.marketApp = (propVal.compareTo("1") == 0 || propVal.compareTo("true") == 0);
                        } else if (propName.equals(VERSION_ELEMENT)) {
                            tapp.version = propVal;
                        } else if (propName.equals(IS_KILL_ELEMENT)) {
                            tapp.kill = (propVal.compareTo("1") == 0 || propVal.compareTo("true") == 0);
                        } else if (propName.equals(ATTR_ELEMENT)) {
                            tapp.attr = propVal;
                        } else if (propName.equals(CATEGORY_ELEMENT)) {
                            int cIntVal;
                            /* map the xml tag to its category id */
                            switch (propVal) {
                                case "business": cIntVal = 1; break;
                                case "communication": cIntVal = 2; break;
                                case "education": cIntVal = 3; break;
                                case "entertainment": cIntVal = 4; break;
                                case "finance": cIntVal = 5; break;
                                case "games": cIntVal = 6; break;
                                case "health_fitness": cIntVal = 7; break;
                                case "media_video": cIntVal = 8; break;
                                case "medical": cIntVal = 9; break;
                                case "news_magazines": cIntVal = 10; break;
                                case "photography": cIntVal = 11; break;
                                case "productivity": cIntVal = 12; break;
                                case "shopping": cIntVal = 13; break;
                                case "social": cIntVal = 14; break;
                                case "sports": cIntVal = 15; break;
                                case "tools": cIntVal = 16; break;
                                default:
                                    Logger.warning("parseCategory unknown category " + propVal);
                                    cIntVal = 0;
                                    break;
                            }
                            tapp.categoryId = cIntVal;
                        } else if (propName.equals(CATEGORY_CUSTOM_ELEMENT)) {
                            tapp.customCategory = propVal;
                        }
                    }
                }
                list.add(tapp);
                tapp = new StoredApp(this);
            }
        }
        return list;
    }

    /**
     * Reports the current blacklist with the removed apps, then clears the removals so each one is
     * reported once.
     */
    private synchronized void notifyBlacklistChanges() {
        if (m_blacklistNew != null && m_blacklistNew.size() > 0) {
            m_notifier.onBlacklistChanged(m_blacklistApps.elements(), m_blacklistNew.elements());
            m_blacklistNew.clear();
        }
    }

    /**
     * A non-empty required set alone triggers a report on every call, because only the adds and
     * removals are cleared afterwards.
     */
    private synchronized void notifyRequiredChanges() {
        if ((m_whitelistAdds != null && m_whitelistAdds.size() > 0) ||
                (m_requiredRemovals != null && m_requiredRemovals.size() > 0) ||
                (m_requiredApps != null && m_requiredApps.size() > 0)) {
            m_notifier.onWhitelistChanged(getWhitelist(), getWhitelistAdds(), getRequiredApps(), getRequiredRemovals(), "exclusive");
            m_whitelistAdds.clear();
            m_requiredRemovals.clear();
        }
    }

    /**
     * True while either check interval is positive.
     */
    public final boolean isEnabled() {
        return m_enabled;
    }

    public final int getBlacklistInterval() {
        return m_blacklistInterval;
    }

    public final int getBlacklistMessageInterval() {
        return m_blacklistMessageInterval;
    }

    /**
     * Intervals are in milliseconds, since refreshPolicy compares them with differences of
     * currentTimeMillis. The value is stored as decimal text. m_enabled stays true while either
     * interval is positive; 0 or less disables only if the whitelist interval is also 0 or less.
     */
    public final void setBlacklistInterval(int interval) {
        m_blacklistInterval = interval;
        try {
            m_storage.put(BLACKLIST_INTERVAL_STORAGE, String.valueOf(m_blacklistInterval));
        } catch (ApiException ex) {
            Logger.error("m_storage.storeValue", ex);
        }
        if (m_blacklistInterval > 0) {
            m_enabled = true;
        } else if (m_whitelistInterval <= 0) {
            m_enabled = false;
        }
    }

    /**
     * Milliseconds between repeated blacklist actions in refreshPolicy; it does not affect
     * m_enabled.
     */
    public final void setBlacklistMessageInterval(int interval) {
        m_blacklistMessageInterval = interval;
        try {
            m_storage.put(BLACKLIST_MESSAGE_INTERVAL_STORAGE, String.valueOf(m_blacklistMessageInterval));
        } catch (ApiException ex) {
            Logger.error("m_storage.storeValue", ex);
        }
    }

    public final int getWhitelistInterval() {
        return m_whitelistInterval;
    }

    public final int getWhitelistMessageInterval() {
        return m_whitelistMessageInterval;
    }

    /**
     * Mirrors setBlacklistInterval: the policy stays enabled while the blacklist interval is still
     * positive.
     */
    public final void setWhitelistInterval(int interval) {
        m_whitelistInterval = interval;
        try {
            m_storage.put(WHITELIST_INTERVAL_STORAGE, String.valueOf(m_whitelistInterval));
        } catch (ApiException ex) {
            Logger.error("m_storage.storeValue", ex);
        }
        if (m_whitelistInterval > 0) {
            m_enabled = true;
        } else if (m_blacklistInterval <= 0) {
            m_enabled = false;
        }
    }

    /**
     * Milliseconds between install attempts and exclusive uninstalls in refreshPolicy.
     */
    public final void setWhitelistMessageInterval(int interval) {
        m_whitelistMessageInterval = interval;
        try {
            m_storage.put(WHITELIST_MESSAGE_INTERVAL_STORAGE, String.valueOf(m_whitelistMessageInterval));
        } catch (ApiException ex) {
            Logger.error("m_storage.storeValue", ex);
        }
    }

    /**
     * Requires silent install (capability bit 8) and throws at once without it. Uninstalls each
     * installed app that is not kept, then, with capability bit 0x20, clears user data of the
     * listed apps and of the installed recommended apps. Failures do not stop the loops; their ids
     * are joined with ", " into one ApiException thrown at the end, for example "a, b".
     */
    public final void wipeApps(ContactList apps) throws ApiException {
        if (!m_silentInstall) {
            throw new ApiException("wipePrivateApps silent install not supported");
        }
        String error = null;
        // apps must be non-null; its ids form the set of apps to keep.
        CellKeyMap tapps = new CellKeyMap(apps.size());
        for (RecordIterator i = apps.iterator(); i.hasNext(); ) {
            StoredApp app = (StoredApp) i.next();
            tapps.put(app.id, app);
        }
        /* uninstall installed apps that are not marked with attribute 'S',
           not in the given list, not protected and not recommended
         */
        for (Enumeration e = m_installedApps.elements(); e.hasMoreElements(); ) {
            StoredApp app = (StoredApp) e.nextElement();
            // The empty branch keeps the app; an app is kept if any one of the four tests holds.
            if ((app.attr != null && app.attr.indexOf('S') != -1) ||
                    tapps.containsKey(app.id) ||
                    app.isProtected() ||
                    (m_recommendedApps != null && m_recommendedApps.containsKey(app.id))) {
            } else {
                try {
                    // An empty message is passed, unlike the list messages used elsewhere.
                    m_swManager.uninstall(app, "");
                } catch (Exception ex) {
                    Logger.warning("wipePrivateApps uninstall " + app.id, ex);
                    error = (error != null ? error + ", " + app.id : app.id);
                }
            }
        }
        if ((m_swManager.getCapabilities() & 0x20) != 0) {
            /* clear user data of all listed apps */
            for (RecordIterator i = apps.iterator(); i.hasNext(); ) {
                StoredApp app = (StoredApp) i.next();
                try {
                    // Data is cleared only for apps whose isInstalled is false and which are not
                    // protected. A false result from clearUserData becomes an exception, so it is
                    // logged and its id collected.
                    if (!app.isInstalled() && !app.isProtected() && !m_swManager.clearUserData(app)) {
                        throw new ApiException("clearUserData failed");
                    }
                } catch (Exception ex) {
                    Logger.warning("wipePrivateApps clear user data" + app.id, ex);
                    error = (error != null ? error + ", " + app.id : app.id);
                }
            }
            /* clear user data of installed recommended apps */
            if (m_recommendedApps != null) {
                for (Enumeration e = m_recommendedApps.elements(); e.hasMoreElements(); ) {
                    StoredApp app = (StoredApp) e.nextElement();
                    try {
                        // Recommended apps are considered only while they are in m_installedApps.
                        if (m_installedApps.containsKey(app.id) && !app.isInstalled() && !app.isProtected() && !m_swManager.clearUserData(app)) {
                            throw new ApiException("clearUserData failed");
                        }
                    } catch (Exception ex) {
                        Logger.warning("wipePrivateApps clear user data" + app.id, ex);
                        error = (error != null ? error + ", " + app.id : app.id);
                    }
                }
            }
        }
        if (error != null) {
            throw new ApiException(error);
        }
    }

    /**
     * Each of these getters returns null until its list is first set, so callers must check.
     */
    public final synchronized Enumeration getBlacklist() {
        return m_blacklistApps == null ? null : m_blacklistApps.elements();
    }

    public final synchronized Enumeration getPendingBlacklist() {
        return m_blacklistNew == null ? null : m_blacklistNew.elements();
    }

    public final synchronized Enumeration getWhitelist() {
        return m_whitelistApps == null ? null : m_whitelistApps.elements();
    }

    public final synchronized Enumeration getWhitelistAdds() {
        return m_whitelistAdds == null ? null : m_whitelistAdds.elements();
    }

    public final synchronized Enumeration getRequiredApps() {
        return m_requiredApps == null ? null : m_requiredApps.elements();
    }

    public final synchronized Enumeration getRequiredRemovals() {
        return m_requiredRemovals == null ? null : m_requiredRemovals.elements();
    }

    private synchronized Enumeration getRecommendedApps() {
        return m_recommendedApps == null ? null : m_recommendedApps.elements();
    }

    /**
     * Syncs installed apps and prunes the blacklist first, so the result shows only apps still on
     * the device. Kill entries are left out; every other entry gets one UninstallAction. The
     * vector is never null.
     */
    public final synchronized Vector listBlacklisted() {
        Vector v = null;
        if (syncInstalledApps()) {
            m_notifier.onInstalledAppsChanged();
        }
        checkBlacklist(false);
        notifyBlacklistChanges();
        v = new Vector();
        Enumeration blacklist = getBlacklist();
        if (blacklist != null) {
            while (blacklist.hasMoreElements()) {
                StoredApp app = (StoredApp) blacklist.nextElement();
                if (!app.kill) {
                    v.addElement(new UninstallAction(this, app.name, app));
                }
            }
        }
        return v;
    }

    /**
     * One InstallTask per whitelist entry left after the refresh in buildItems.
     */
    public final synchronized Vector listRequired() {
        return buildItems(false);
    }

    public final synchronized Vector listRecommended() {
        return buildItems(true);
    }

    /* collects the ids of exclusive and recommended apps into one map */
    public final synchronized CellKeyMap mergeAppSets() {
        // Size is the exclusive count plus 1 when that set exists, otherwise 1, plus the
        // recommended count; 3 exclusive and 2 recommended give 6. Each value is the id itself, so
        // the map serves as a set.
        int apps_size = (m_exclusiveApps != null ? m_exclusiveApps.size() + 1 : 1);
        apps_size = (m_recommendedApps != null ? apps_size + m_recommendedApps.size() : apps_size);
        CellKeyMap a = new CellKeyMap(apps_size);
        if (m_exclusiveApps != null) {
            for (Enumeration e = m_exclusiveApps.elements(); e.hasMoreElements(); ) {
                StoredApp app = (StoredApp) e.nextElement();
                a.put(app.id, app.id);
            }
        }
        if (m_recommendedApps != null) {
            for (Enumeration e = m_recommendedApps.elements(); e.hasMoreElements(); ) {
                StoredApp app = (StoredApp) e.nextElement();
                a.put(app.id, app.id);
            }
        }
        return a;
    }

    /**
     * Looks only in the installed map, so a listed app not on the device gives null.
     */
    public final String getAppName(String id) {
        StoredApp app = (StoredApp) m_installedApps.get(id);
        return (app != null ? app.name : null);
    }

    /* builds install and update items based on a list of available apps */
    private Vector buildItems(boolean recommended) {
        // Syncs installed apps and runs checkWhitelist first, so installed entries are out of the
        // whitelist before items are built. Recommended market apps are offered only with
        // capability bit 2; non-market ones always are. onDevice is set on each recommended entry
        // from the installed map. m_swManager must be non-null here.
        Vector v = null;
        if (syncInstalledApps()) {
            m_notifier.onInstalledAppsChanged();
        }
        checkWhitelist(false);
        notifyRequiredChanges();
        boolean canDownload = ((m_swManager.getCapabilities() & 2) != 0);
        v = new Vector();
        Enumeration available_apps = (recommended ? getRecommendedApps() : getWhitelist());
        if (available_apps != null) {
            while (available_apps.hasMoreElements()) {
                StoredApp app = (StoredApp) available_apps.nextElement();
                if (recommended) {
                    if (!app.marketApp || canDownload) {
                        app.onDevice = m_installedApps.containsKey(app.id);
                        v.addElement(new StartOnClickTask(this, app.name, app));
                    }
                } else {
                    v.addElement(new InstallTask(this, app.name, app));
                }
            }
        }
        return v;
    }

    /* installs a required or recommended app: market apps from their URLs alone */
    void install(StoredApp app) throws ApiException {
        if (app.marketApp) {
            m_swManager.install(app, app.urls, null);
        } else {
            // Non-market apps get the temp path that checkWhitelist passes to moveOrDelete once
            // the app shows up as installed.
            m_swManager.install(app, app.urls, null, null, getTempApkPath(app));
        }
    }

    /**
     * Clearing m_enforceScheduled lets startEnforceThread create a new thread; until then further
     * start requests are ignored.
     */
    static void clearEnforceThread(SWPolicy owner) {
        owner.m_enforceScheduled = false;
        owner.m_enforceThread = null;
    }

    /**
     * At most one enforce thread is started until clearEnforceThread resets the flag, and none
     * without m_appProvider.
     */
    private void startEnforceThread() {
        if (m_appProvider != null && !m_enforceScheduled) {
            m_enforceScheduled = true;
            m_enforceThread = new BlackEnforceThread(this, this);
            m_enforceThread.start();
        }
    }

    /**
     * Splits on any character of del and drops empty tokens, so "1..2." gives "1" and "2", and a
     * string of delimiters only gives an empty array.
     */
    private static String[] splitString(String src, String del) {
        int i;
        StringBuffer b = new StringBuffer();
        Vector v = new Vector();
        char[] s = src.toCharArray();
        /* split string using custom dels */
        for (i = 0; i < s.length; i++) {
            if (del.indexOf(s[i]) != -1) {
                if (b.length() > 0) {
                    v.addElement(b.toString());
                    b.setLength(0);
                }
            } else {
                b.append(s[i]);
            }
        }
        /* include last string */
        if (b.length() > 0) {
            v.addElement(b.toString());
        }
        /* transfer tokens to array */
        String[] tokens = new String[v.size()];
        for (i = 0; i < tokens.length; i++) {
            tokens[i] = (String) v.elementAt(i);
        }
        return tokens;
    }

    /* compares the first version with the second */
    private static int compareVersions(String version, String otherVersion) {
        // Returns 0 when either side is null or both are equal. Numeric tokens compare by value,
        // other tokens case-insensitively, and callers test only the sign. "1.10" vs "1.9" gives
        // +1, "2.0" vs "2.0.1" gives -1, "1.0" vs "1" gives +1, and "1.beta" vs "1.Beta" gives 0.
        if (version != null && otherVersion != null && !version.equals(otherVersion)) {
            String[] tokens, baseTokens;
            int i;
            baseTokens = splitString(version, ".");
            tokens = splitString(otherVersion, ".");
            for (i = 0; i < baseTokens.length; i++) {
                if (tokens.length <= i) {
                    return +1; /* baseversion higher */
                } else {
                    try {
                        int a = Integer.parseInt(baseTokens[i]);
                        int b = Integer.parseInt(tokens[i]);
                        if (a > b) {
                            return +1; /* baseversion higher */
                        }
                        if (a < b) {
                            return -1; /* compareversion higher */
                        }
                    } catch (Exception ex) {
                        /* version is literal string, compare string only */
                        int cmp = baseTokens[i].compareToIgnoreCase(tokens[i]);
                        if (cmp != 0) {
                            return cmp;
                        }
                    }
                }
            }
            if (baseTokens.length < tokens.length) {
                return -1; /* compareversion higher */
            }
        }
        return 0;
    }

    /**
     * The name is "temp", then the hashCode of the first URL, then ".apk", so apps with the same
     * first URL share a file; a negative hashCode keeps its minus sign in the name.
     */
    private String getTempApkPath(StoredApp app) {
        String tempFileName = "temp" + app.urls.iterator().next().hashCode() + ".apk";
        return m_storage.getPath(tempFileName);
    }

    /**
     * Uses the same ids 1 to 16 as storeAppList and parseAppList. Any other id, including 0 and
     * -1, is logged and gives null.
     */
    public static String getCategoryName(int categoryId) {
        switch (categoryId) {
            case 1:
                return AppConfig.getInstance().categoryBusiness;
            case 2:
                return AppConfig.getInstance().categoryCommunication;
            case 3:
                return AppConfig.getInstance().categoryEducation;
            case 4:
                return AppConfig.getInstance().categoryEntertainment;
            case 5:
                return AppConfig.getInstance().categoryFinance;
            case 6:
                return AppConfig.getInstance().categoryGames;
            case 7:
                return AppConfig.getInstance().categoryHealthFitness;
            case 8:
                return AppConfig.getInstance().categoryMediaVideo;
            case 9:
                return AppConfig.getInstance().categoryMedical;
            case 10:
                return AppConfig.getInstance().categoryNewsMagazines;
            case 11:
                return AppConfig.getInstance().categoryPhotography;
            case 12:
                return AppConfig.getInstance().categoryProductivity;
            case 13:
                return AppConfig.getInstance().categoryShopping;
            case 14:
                return AppConfig.getInstance().categorySocial;
            case 15:
                return AppConfig.getInstance().categorySports;
            case 16:
                return AppConfig.getInstance().categoryTools;
            default:
                Logger.warning("categoryIDToStr unknown categoryID " + categoryId);
                return null;
        }
    }

    /**
     * Kept by the constructor and the two interval setters.
     */
    private boolean m_enabled = false;

    Options m_deviceController;
    ContactStore m_appProvider;
    SyncCallback m_notifier;
    private Credentials m_storage;
    private Preferences2 m_fileSystem;
    Preferences m_security;
    DeviceInfo m_deviceInfo;
    /**
     * Blacklisted apps found uninstalled and not yet reported; only notifyBlacklistChanges clears
     * it.
     */
    private CellKeyMap m_blacklistNew;
    CellKeyMap m_blacklistApps;
    /**
     * App inventory keyed by id, filled by loadApplications and syncInstalledApps; every list
     * check compares against it.
     */
    private CellKeyMap m_installedApps = new CellKeyMap(10, 2.0d, 2);
    /**
     * Whitelist entries found installed and pending report; notifyRequiredChanges clears it.
     */
    private CellKeyMap m_whitelistAdds;
    /**
     * The exclusive set as given to setWhitelist; empty in plain mode.
     */
    CellKeyMap m_exclusiveApps;
    /**
     * Apps to install: the given whitelist in plain mode, or the missing or outdated exclusive
     * apps in exclusive mode.
     */
    private CellKeyMap m_whitelistApps;
    /**
     * In exclusive mode, installed apps outside the exclusive and recommended sets; empty in plain
     * mode.
     */
    private CellKeyMap m_requiredApps;
    /**
     * Required apps found gone and pending report; notifyRequiredChanges clears it.
     */
    private CellKeyMap m_requiredRemovals;
    CellKeyMap m_recommendedApps;
    MessageSender m_swManager;
    private XmlParser m_xmlParser;
    private PolicyManager m_exclusiveMonitor;
    private int m_blacklistInterval;
    private int m_blacklistMessageInterval;
    private int m_whitelistInterval;
    private int m_whitelistMessageInterval;
    String m_blacklistMessage;
    private String m_whitelistMessage;
    /**
     * Non-null selects exclusive mode in setWhitelist, checkWhitelist, saveWhitelist and
     * reloadLists.
     */
    String m_exclusiveMessage;
    String m_appLockPassword;
    boolean m_noWifiBlacklist;
    private BlackEnforceThread m_enforceThread;
    /**
     * When true, installApps requests no installs and reports nothing handled.
     */
    private boolean m_readOnly;

    /**
     * Guards startEnforceThread; reset through clearEnforceThread.
     */
    boolean m_enforceScheduled = false;
    /**
     * setAppLockPassword sets this to 1000 with a password or 10000 without, matching this initial
     * value.
     */
    int m_retryDelay = 10000;
    /**
     * Written into blacklist.xml by saveBlacklist and rebuilt from it by loadAppList.
     */
    TimeLocationCondition m_blacklistCondition;
    String m_lastTopApp;

    /**
     * Time of the last run of each refreshPolicy step, in currentTimeMillis units; setBlacklist
     * and setWhitelist set theirs to 0 to force the next pass.
     */
    private long m_lastBlacklistMessageTime;
    private long m_lastWhitelistMessageTime;
    private long m_lastBlacklistTime;
    private long m_lastWhitelistTime;

    /**
     * Capability flags read once in the constructor; they stay false without a MessageSender.
     */
    private boolean m_silentInstall = false;
    private boolean m_canUninstall = false;
    private boolean m_canInstall = false;
    /**
     * Generation stamp raised by each syncInstalledApps call and only compared for equality.
     */
    private int m_updateCount;
    ConditionChecker m_conditionChecker;

    /**
     * Keys for values kept in the Credentials store.
     */
    private static final String WHITELIST_INTERVAL_STORAGE = "WHITELIST_INTERVAL_STORAGE";

    private static final String WHITELIST_MESSAGE_INTERVAL_STORAGE = "WHITELIST_MESSAGE_INTERVAL_STORAGE";
    private static final String WHITELIST_MESSAGE_STORAGE = "WHITELIST_MESSAGE_STORAGE";
    private static final String EXCLUSIVE_MESSAGE_STORAGE = "EXCLUSIVE_MESSAGE_STORAGE";

    private static final String BLACKLIST_INTERVAL_STORAGE = "BLACKLIST_INTERVAL_STORAGE";
    private static final String BLACKLIST_MESSAGE_INTERVAL_STORAGE = "BLACKLIST_MESSAGE_INTERVAL_STORAGE";
    private static final String BLACKLIST_MESSAGE_STORAGE = "BLACKLIST_MESSAGE_STORAGE";

    static final String APP_LOCK_PASSWORD_STORAGE = "APP_LOCK_PASSWORD_STORAGE";
    private static final String NO_WIFI_BLACKLIST_STORAGE = "NO_WIFI_BLACKLIST_STORAGE";
    /**
     * Keys holding the expected sha1 of each list file, checked by loadAppList.
     */
    private static final String EXLSV_SHA1_STORAGE = "EXLSV_SHA1_STORAGE";
    private static final String WL_SHA1_STORAGE = "WL_SHA1_STORAGE";
    private static final String RCMND_SHA1_STORAGE = "RCMND_SHA1_STORAGE";
    private static final String BL_SHA1_STORAGE = "BL_SHA1_STORAGE";
    private static final String APPS_SHA1_STORAGE = "APPS_SHA1_STORAGE";

    /**
     * Element names shared by storeAppList and parseAppList; parseAppList also accepts "app" in
     * place of APP_ELEMENT.
     */
    private static final String APPLS_ELEMENT = "applications";
    private static final String APP_ELEMENT = "application";
    private static final String ID_ELEMENT = "id";
    private static final String NAME_ELEMENT = "name";
    private static final String URL_ELEMENT = "url";
    private static final String VERSION_ELEMENT = "version";
    private static final String IS_MARKET_ELEMENT = "is_market";
    private static final String IS_KILL_ELEMENT = "is_kill";
    private static final String ATTR_ELEMENT = "attr";
    private static final String CATEGORY_ELEMENT = "category";
    private static final String CATEGORY_CUSTOM_ELEMENT = "category_custom";
}
