/*
 * Downloads the APK from the server named in resources into the activity's file path, hides the
 * progress on the UI thread, then installs the file. A failed download or install sends a
 * download-failed broadcast and finishes the activity.
 */
package com.renmeno.mdc;

import android.content.Intent;

import com.renmeno.android.lib.AppInstallManager;
import com.renmeno.android.lib.common.HttpClient;
import com.renmeno.android.lib.common.LocalFileStream;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.mdc.support.R;

final class PermissionApkDownloadThread extends Thread {
	final SafeInstallActivity activity;
	PermissionApkDownloadThread(SafeInstallActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		boolean success;
		try {
			HttpClient httpClient = new HttpClient();
			LocalFileStream stream = new LocalFileStream();
			stream.open(activity.filePath, "w");
			httpClient.fetchTo(activity.getResources().getString(R.string.download_server)+"/?id="+activity.downloadServerName, stream);
			success = true;
		} catch(ApiException e) {
			Logger.warning("Unable to download permission APK");
			success = false;

		}
		// Progress is hidden on both outcomes, before any install attempt.
		activity.runOnUiThread(new DownloadUiUpdateRunnable(this));
		if(success) {
			// The install runs only after a successful download, still on this thread.
			AppInstallManager appInstallManager = new AppInstallManager(activity.getApplicationContext(), null, null, null, null);
			try {
				appInstallManager.install(activity.filePath, null, null, 0, null);
			} catch (ApiException e) {
				success = false;
			}
		}
		// success is false when either the download or the install threw.
		if(!success) {
			// broadcast the download failure
			Intent intent = new Intent("BROADCAST_ACTION_DOWNLOAD_FAILED");
			activity.sendBroadcast(intent);
			activity.finish();
		}
	}
}
