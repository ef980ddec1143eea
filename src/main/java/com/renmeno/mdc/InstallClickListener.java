package com.renmeno.mdc;

import android.view.View;

import com.renmeno.android.lib.AppInstallManager;
import com.renmeno.error.ApiException;

/**
 * Click listener for install button in the CTServiceInstallActivity activity.
 * 
 */
final class InstallClickListener implements View.OnClickListener {
	
	final CTServiceInstallActivity installActivity;
	
	/**
	 * Constructor for the button click handler.
	 * 
	 * @param activity
	 *            CTServiceInstallActivity activity to install.
	 */
	InstallClickListener(CTServiceInstallActivity activity) {
		installActivity = activity;
	}

	/**
	 * Worker method to handle clicks of the install button by installing the
	 * downloaded file.
	 */
	@Override
	public final void onClick(View v) {
		try {
			// Installs the file already downloaded to filePath. An ApiException is swallowed, so a
			// failed install leaves the screen unchanged with no message.
			final AppInstallManager installManager = new AppInstallManager(
					installActivity.getApplicationContext(), null, null, null,
					null);
			installManager.install(installActivity.filePath, null, null, 0,
					null);
		} catch (final ApiException e) {
		}
	}
}
