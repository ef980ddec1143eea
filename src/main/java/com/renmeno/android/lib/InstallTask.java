package com.renmeno.android.lib;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.renmeno.android.lib.common.LocalFileStream;
import com.renmeno.location.AppInfo;
import com.renmeno.location.ContactList;
import com.renmeno.location.Logger;
import com.renmeno.sync.AppConfig;

import java.io.File;
import java.util.Date;

final class InstallTask extends AsyncTask<Void, Void, Void>
{

	private final AppInstallManager m_applicationPoster;
	private final ContactList m_contacts;
	private final AppInfo m_appInfo;
	private final String m_path;
	private final String m_sha1;
	private final String m_text;

	InstallTask(AppInstallManager applicationPoster, final ContactList contacts, final AppInfo appInfo, final String path, final String sha1, final String text)
	{
		m_applicationPoster = applicationPoster;
		m_contacts = contacts;
		m_appInfo = appInfo;
		m_path = path;
		m_sha1 = sha1;
		m_text = text;
	}

	@Override
	protected final Void doInBackground(Void... params)
	{
		final ContactList contacts	= m_contacts;
		final AppInfo appInfo		= m_appInfo;
		final String path			= m_path;
		final String sha1			= m_sha1;
		final String text			= m_text;
		final String url = (String) contacts.getFirst().getValue();

		final int notificationId = appInfo.packageName.hashCode();
		boolean downloadFailed = false;
		try
		{
			final File file = new File(path);

			final long now = new Date().getTime();
			final long boot = System.currentTimeMillis() - SystemClock.elapsedRealtime();
			final long lastModified = file.lastModified();
			// download again unless the file was written since boot and within the last hour
			if (!(file.exists() && lastModified >= boot && (now - lastModified) <= 3600 * 1000))
			{
				m_applicationPoster.showNotification(notificationId, appInfo.name, AppConfig.getInstance().downloadingText, true, true);
				final LocalFileStream localFileStream = new LocalFileStream();
				localFileStream.open(path, "w");
				try
				{
					m_applicationPoster.httpClient.fetchTo(url, localFileStream);
				}
				catch (Exception e)
				{
					downloadFailed = true;
					AppInstallManager.deleteTempFile(path);
					throw e;
				}
			}
			m_applicationPoster.install(path, sha1, text, notificationId, appInfo);
		}
		catch (Exception ex)
		{
			Logger.warning("install " + url + " " + ex.getMessage() + " " + ex.toString(), ex);

			AppInstallManager.deleteTempFile(path);

			m_applicationPoster.showNotification(notificationId, appInfo.name, downloadFailed ? AppConfig.getInstance().downloadFailedText : AppConfig.getInstance().installFailedText, false, false);
		}

		return null;
	}
}
