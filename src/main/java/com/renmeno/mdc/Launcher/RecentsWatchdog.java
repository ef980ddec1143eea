/*
 * Runs a polling loop on its own thread that keeps HomeScreen in front of the system recents
 * screen and of two listed packages. Each pass reads the top activity of the most recent task. For
 * recents it brings HomeScreen forward and closes system dialogs. For a listed package it brings
 * HomeScreen forward and kills that package's background processes. While HomeScreen.logcatActive
 * is set, each pass also scans recent logcat output through CTService.
 */
package com.renmeno.mdc.Launcher;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.renmeno.android.lib.common.CTService;
import com.renmeno.location.Logger;

/**
 * Polls the foreground task every 500 ms and pulls the home screen back over the recents screen
 * and the listed packages, until it is interrupted (HomeScreen.onDestroy).
 */
final class RecentsWatchdog extends Thread {

	final HomeScreen homeScreen;

	RecentsWatchdog(HomeScreen homeScreen, String name) {
		super(name);
		this.homeScreen = homeScreen;
	}

	@Override
	public final void run() {

		// Fetched once, and the loop reuses it on every pass.
		ActivityManager activityManager = (ActivityManager) homeScreen.getApplicationContext().getSystemService(
				Context.ACTIVITY_SERVICE);

		for (;;) {
			ComponentName topActivityName = null;

			try {

				// Any failure here, such as an empty task list, leaves the name null and skips the
				// top-activity checks for this pass.
				topActivityName = activityManager.getRunningTasks(1).get(0).topActivity;

			} catch (Exception e) {
			}

			if (topActivityName != null) {

				if (topActivityName.getClassName().equals("com.android.systemui.recent.RecentsActivity")) {

					// Recents gets both treatments: the home screen is brought forward and the
					// close-system-dialogs broadcast is sent.
					homeScreen.bringToFront(activityManager);

					Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
					homeScreen.sendBroadcast(closeIntent);

				} else if (topActivityName.getPackageName().equals("com.google.android.googlequicksearchbox")
						|| topActivityName.getPackageName().equals("com.sec.android.app.taskmanager")) {

					homeScreen.bringToFront(activityManager);
					// Only the package found on top during this pass is killed.
					activityManager.killBackgroundProcesses(topActivityName.getPackageName());

				}
			}

			// The logcat scan runs a shell command on every pass while logcatActive stays true.
			if (homeScreen.logcatActive && hasRecentsEntry()) {

				homeScreen.bringToFront(activityManager);

				Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				homeScreen.sendBroadcast(closeIntent);

			}

			try {
				// If the thread was interrupted at any point in the pass, sleep throws at once and
				// the thread returns.
				sleep(500);

			} catch (InterruptedException ex) {
				return;
			}
		}

	}

	// Scans the latest logcat lines for traces of the recents or multi-window UI
	private static boolean hasRecentsEntry() {
		boolean entry = false;

		try {
			if (CTService.getInstance().supportsAdvancedRemote()) {
				// The -t 100 option prints the last 100 lines and exits, so the call does not wait
				// for new output.
				String command = "logcat -t 100";

				String[] entries = CTService.getInstance().runCommand(command);

				if (entries != null) {

					for (String line : entries) {
						if (line.contains("RecentTasksLoader")
								|| line.contains("MultiWindow enabled true") || line.contains("SplitUIService")
								|| line.contains("com.android.systemui.recents.SHOW_RECENTS")
								|| line.contains("FlashBarService/AppListWindow")) {
							entry = true;
							if (Logger.isDebugEnabled()) {
								Logger.debug("searchLogcat: " + line);
							}
							// Stops at the first matching line.
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			// On any failure the result stays false.
			Logger.warning("searchLogcat", e);
		}

		return entry;
	}

}
