// Stand-in for the crash-reporting library the app initialises in MDApplication (not available):
// it writes each uncaught exception to crash-<time>.txt in the app's files dir, then hands it on.
package com.crash.report;

import android.app.Application;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
	private static CrashReporter installed;
	private Application app;
	private final Thread.UncaughtExceptionHandler next;

	private CrashReporter(Application app, Thread.UncaughtExceptionHandler next) {
		this.app = app;
		this.next = next;
	}

	public static synchronized void init(Application app) {
		if (installed == null) {
			installed = new CrashReporter(app, Thread.getDefaultUncaughtExceptionHandler());
			Thread.setDefaultUncaughtExceptionHandler(installed);
		}
		installed.app = app;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		try (PrintWriter w = new PrintWriter(new FileWriter(new File(app.getFilesDir(), "crash-" + System.currentTimeMillis() + ".txt")))) {
			w.println("thread " + t.getName());
			e.printStackTrace(w);
		} catch (Exception ignored) {
		}
		if (next != null) {
			next.uncaughtException(t, e);
		}
	}
}
