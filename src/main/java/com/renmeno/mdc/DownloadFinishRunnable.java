package com.renmeno.mdc;

/**
 * Runnable to finish a download.
 * 
 */
final class DownloadFinishRunnable implements Runnable {

	final PermissionDownloadThread downloadThread;

	// Constructor for a completed download runnable.
	DownloadFinishRunnable(PermissionDownloadThread thread) {
		downloadThread = thread;
	}

	/**
	 * Worker method to dismiss the download progress popup.
	 */
	@Override
	public final void run() {
		// Runs on the UI thread, posted by the download thread once the fetch has ended either
		// way.
		downloadThread.installActivity.dismissProgress();
	}
}
