/*
 * Downloads an APK on its own thread, writes it to a local file, installs it through the given
 * AppInstallManager and then connects to CTService. Every step after choosing the path runs in one
 * try block, so any failure is logged and skips the steps after it.
 */
package com.renmeno.mdc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import com.renmeno.android.lib.AdminRemovalHandler;
import com.renmeno.android.lib.AppInstallManager;
import com.renmeno.android.lib.PlatformFactory;
import com.renmeno.android.lib.common.CTService;
import com.renmeno.android.lib.common.HttpClient;
import com.renmeno.android.lib.common.LocalFileStream;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.mdc.support.R;

final class DownloadThread extends Thread
{
	final AppInstallManager installManager;
	final Context context;
	
	DownloadThread(String name, Context context, AppInstallManager installManager)
	{
		super(name);
		this.context = context;
		this.installManager = installManager;
	}

	@Override
	public final void run()
	{
		String tempFile = null;
		try
		{
			// Falls back to the external storage root when the handler cannot supply a path, so
			// the file is still named ctservice.apk either way.
			tempFile = new AdminRemovalHandler(this.context).getStoragePath("ctservice.apk");
		}
		catch (ApiException e)
		{
			tempFile = Environment.getExternalStorageDirectory().getPath() + "/ctservice.apk";
		}
		
		String downloadUrl = this.context.getResources().getString(
			R.string.download_server) + "/?id=CTRemoteControlService" + PlatformFactory.getSignatureHash(this.context, "android");
		
		LocalFileStream apkStream = new LocalFileStream();
		try
		{
			apkStream.open(tempFile, "w");
			
			HttpClient httpClient = new HttpClient();
			httpClient.fetchTo(downloadUrl, apkStream);
			
			installManager.install(tempFile, null, null, 0, null);
    		
    		final CTService service = CTService.getInstance();

    		// Debug mode follows the app's own manifest flag: a debuggable build has the
    		// FLAG_DEBUGGABLE bit set, so the AND is nonzero and enableDebug is true.
    		final boolean enableDebug = (this.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			service.connectService(enableDebug);
		}
		catch (Exception e)
		{
			Logger.warning("silentInstallCTService", e);
		}
	}
}
