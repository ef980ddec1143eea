/*
 * Hides the progress shown by the install activity; it is posted to the UI thread once the APK
 * download ends, whether it succeeded or not.
 */
package com.renmeno.mdc;

final class DownloadUiUpdateRunnable implements Runnable {
	final PermissionApkDownloadThread downloadThread;
	DownloadUiUpdateRunnable(PermissionApkDownloadThread downloadThread) {
		this.downloadThread = downloadThread;
	}

	@Override
	public final void run() {
		downloadThread.activity.hideProgress();
	}
}
