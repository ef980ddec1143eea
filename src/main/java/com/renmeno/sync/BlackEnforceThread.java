/*
 * Polls the foreground app in an endless loop and closes it when the software policy forbids it.
 * Each pass holds the shared lock and first reads whether wifi is connected. The thread ends,
 * after SWPolicy.clearEnforceThread, once the blacklist and exclusive lists are both empty and the
 * no-wifi rule is off. Otherwise a message is chosen from the blacklist, exclusive or no-wifi
 * rule, and any non-null message kills the app and is passed with the app label to the device
 * controller. The last top app is then recorded, and the thread sleeps m_retryDelay before the
 * next pass.
 */
package com.renmeno.sync;

import com.renmeno.location.AppInfo;
import com.renmeno.location.Logger;

final class BlackEnforceThread extends Thread {
    final SWPolicy owner;
    private Object lock;

    public BlackEnforceThread(SWPolicy policy, Object lock) {
        super("BlackEnforceThread");
        this.owner = policy;
        this.lock = lock;
    }

    @Override
    public final void run() {
        while (true) {
            synchronized (lock) {
                boolean fromWifi;
                try {
                    // If the wifi check throws, the device counts as off wifi, so the no-wifi rule
                    // still applies.
                    fromWifi = owner.m_deviceInfo.isWifiConnected();
                } catch (Exception e) {
                    Logger.debug("m_diagnostics.getNetworkType().compareToIgnoreCase(wifi)", e);
                    fromWifi = false;
                }

                // Null and empty lists are treated alike. The thread stops only when all three
                // rules are inactive, and it clears its registration while still holding the lock.
                if ((owner.m_blacklistApps == null || owner.m_blacklistApps.size() == 0)
                        && (owner.m_exclusiveApps == null || owner.m_exclusiveApps.size() == 0)
                        && !owner.m_noWifiBlacklist) {
                    SWPolicy.clearEnforceThread(owner);
                    return;
                }

                try {
                    // bypass only matters for blacklisted entries whose kill flag is set. With it
                    // false, such an app is left running.
                    boolean bypass = owner.m_conditionChecker.matches(owner.m_blacklistCondition);

                    AppInfo topApp = owner.m_appProvider.getTopApp();

                    if (topApp != null && !topApp.isExcluded()) {
						String message;

                        if (owner.m_blacklistApps != null
                                && owner.m_blacklistApps.containsKey(topApp.packageName)) {
                            // A kill flag of false kills the app with the blacklist message. A set
                            // flag with a matching condition either kills it with the unmanaged
                            // message (no app-lock password) or locks it.
                            if (!((StoredApp)owner.m_blacklistApps.get(topApp.packageName)).kill) {
                                message = owner.m_blacklistMessage;
                            } else if (bypass) {
                                if (owner.m_appLockPassword == null) {
                                    message = AppConfig.getInstance().unmanagedMessage;
                                } else if (owner.m_lastTopApp == null
                                        || !owner.m_lastTopApp.equals(topApp.packageName)) {
                                    owner.m_security.lockApp(topApp, owner.m_appLockPassword);
                                    message = null;
                                } else {
                                    message = null;
                                }
                            } else {
                                message = null;
                            }
                        } else if (owner.m_exclusiveApps != null
                                && !owner.m_exclusiveApps.containsKey(topApp.packageName)
                                && (owner.m_recommendedApps == null
                                        || !owner.m_recommendedApps.containsKey(topApp.packageName))
                                && !topApp.isSystemApp()
                                && topApp.flags.indexOf('S') == -1) {
                            // Exclusive mode kills anything that is not in the exclusive or
                            // recommended lists, not a system app and has no 'S' flag.
                            message = owner.m_exclusiveMessage;
                        } else if (owner.m_noWifiBlacklist && topApp.flags.indexOf('S') == -1
                                && !fromWifi) {
                            // The no-wifi rule kills every app without the 'S' flag whenever wifi
                            // is not connected, including when the wifi check failed.
                            message = AppConfig.getInstance().restrictedMessage;
                        } else {
                            message = null;
                        }

                        if (message != null) {
                            // The app is killed first, then the message naming it is handed to the
                            // device controller.
                            owner.m_appProvider.killApp(topApp);
                            owner.m_deviceController.remove(message + ": " + topApp.label);
                        }
                    }

                    // lastTopApp remembers the last non-excluded top app. An excluded but
                    // unverified app leaves it unchanged, and no top app or an excluded verified
                    // app clears it.
                    if (topApp != null && (!topApp.isExcluded() || !topApp.isVerified())) {
                        if (!topApp.isExcluded()) {
                            owner.m_lastTopApp = topApp.packageName;
                        }
                    } else {
                        owner.m_lastTopApp = null;
                    }
                } catch (Exception e) {
                    // A failure anywhere in the pass is printed, and the loop still sleeps and
                    // tries again.
                    e.printStackTrace();
                }
            }

            try	{
                // Sleeping outside the synchronized block lets other holders of the lock run
                // between passes. An interrupt only cuts the wait short.
                sleep(owner.m_retryDelay);
            } catch (InterruptedException e) {
            }
        }
    }
}
