package com.renmeno.mdc.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command's main: runs StartRun (the app under Robolectric, with the stand-in server)
 * once, with native graphics where this platform has Robolectric's native runtime.
 */
public final class StartApp {
	public static void main(String[] args) {
		String os = System.getProperty("os.name").toLowerCase();
		String arch = System.getProperty("os.arch").replace("amd64", "x86_64");
		String dir = "native/" + (os.contains("mac") ? "mac" : os.contains("win") ? "windows" : "linux") + "/" + arch + "/";
		boolean nativeGraphics = StartApp.class.getClassLoader().getResource(dir) != null;
		System.setProperty("robolectric.graphicsMode", nativeGraphics ? "NATIVE" : "LEGACY");
		Result r = new JUnitCore().run(StartRun.class);
		for (Failure f : r.getFailures()) {
			System.out.println("START failed: " + f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
