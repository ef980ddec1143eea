package com.renmeno.mdc;

import android.content.Intent;

/**
 * Thread object to pause the splash screen activity until the MDService
 * instance is started or the wait time runs out.
 */
final class SplashWaitThread extends Thread {

	final SplashScreen splashScreen;
	final SplashScreen launchingScreen;

	/**
	 * Constructor for a splash screen activity wait thread.
	 * 
	 * @param screen
	 *            SplashScreen that starts the next activity.
	 * @param activity
	 *            SplashScreen used as the context of the launch intent.
	 */
	SplashWaitThread(SplashScreen screen, SplashScreen activity) {
		super();
		splashScreen = screen;
		launchingScreen = activity;
	}

	/**
	 * Worker method to pause until the MDService instance is ready, then start
	 * the MDActivity.
	 */
	@Override
	public final void run() {
		int waitTime = 0;
		final int sleepInterval = 500;
		final int startWaitTimeMilliseconds = 3000;
		// Exits once the service and its manager exist, or after seven 500 ms waits (3500 ms),
		// because the 3000 ms limit is checked with a strict greater-than.
		while (MDService.getInstance() == null
				|| MDService.getInstance().getManager() == null) {
			if (waitTime > startWaitTimeMilliseconds) {
				break;
			}
			try {
				synchronized (this) {
					// A wait with a timeout acts as a timed sleep. If it is interrupted, the
					// increment is skipped and that pass does not count toward the limit.
					wait(sleepInterval);
					waitTime += sleepInterval;
				}
			} catch (InterruptedException e) {
			}
		}
		// MDActivity is started whether or not the service came up in time.
		final Intent mainIntent = new Intent();
		mainIntent.setClass(launchingScreen, MDActivity.class);
		splashScreen.startActivity(mainIntent);
		splashScreen.finish();
	}
}
