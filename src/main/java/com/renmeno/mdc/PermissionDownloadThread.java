package com.renmeno.mdc;

import android.content.Intent;

import com.renmeno.android.lib.common.HttpClient;
import com.renmeno.android.lib.common.LocalFileStream;
import com.renmeno.error.ApiException;
import com.renmeno.clientAPI.HttpErrorException;
import com.renmeno.location.Logger;

/**
 * Thread object to download an APK file to the file system as a separate
 * thread.
 * 
 */
final class PermissionDownloadThread extends Thread {

	final CTServiceInstallActivity installActivity;

	// Constructor for a download thread.
	PermissionDownloadThread(CTServiceInstallActivity activity) {
		super();
		installActivity = activity;
	}

	/**
	 * Worker method to download the APK file. On failure a broadcast is sent
	 * and the activity is finished.
	 */
	@Override
	public final void run() {
		boolean error = false;
		boolean is404 = false;
		// Created outside the try so the catch can close it after a failure.
		final LocalFileStream file = new LocalFileStream();
		try {
			final HttpClient http = new HttpClient();
			// Opens filePath for writing before the fetch streams the APK into it.
			file.open(installActivity.filePath, "w");
			http.fetchTo(
					CTServiceInstallActivity.getPermissionUrl(installActivity),
					file);
		} catch (ApiException e) {
			Logger.warning("Unable to download permission APK");
			error = true;
			if (e instanceof HttpErrorException) {
				// Only an HTTP error can set the 404 flag; every other failure reports false.
				is404 = ((HttpErrorException) e).getResponseCode() == 404;
			}
			try {
				file.close();
			} catch (final ApiException ignored) {
			}
		}

		/* We can now finish our progress popup. */
		installActivity.runOnUiThread(new DownloadFinishRunnable(this));

		// The progress dismissal is queued on the UI thread first, on success and failure alike.
		// Only a failure then broadcasts and finishes the activity.
		if (error) {
			final Intent broadcastIntent = new Intent(
					"BROADCAST_ACTION_DOWNLOAD_FAILED");
			broadcastIntent.putExtra("BROADCAST_EXTRA_404", is404);
			installActivity.sendBroadcast(broadcastIntent);
			// On success the activity stays open so the install button can use the downloaded
			// file.
			installActivity.finish();
		}
	}
}
