/*
 * Shows a progress message from resources and starts the thread that downloads and installs the
 * APK; that thread hides the progress when the download ends.
 */
package com.renmeno.mdc;

import android.view.View;

import com.renmeno.mdc.support.R;

final class InstallServiceDownloadClickListener implements View.OnClickListener {
	final SafeInstallActivity activity;
	InstallServiceDownloadClickListener(SafeInstallActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.showProgress(activity.getResources().getString(R.string.install_ct_service_download));
		new PermissionApkDownloadThread(activity).start();
	}
}
