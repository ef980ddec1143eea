package com.renmeno.android.lib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * Kiosk support: the device's home app, this app's home screen, and a closer that keeps the power
 * menu and other system dialogs shut while the power menu is restricted.
 */
public final class ALauncher
{
	final Context context;
	volatile boolean powerRestricted;
	private SystemDialogCloser closer;

	public ALauncher(Context context)
	{
		this.context = context;
	}

	/**
	 * @return	the package of the default home activity ("android" while the user has not chosen one)
	 */
	public static String getHomePackageName(Context context)
	{
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
		return info == null ? "" : info.activityInfo.packageName;
	}

	public static void startHomeScreen(Context context)
	{
		context.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * While restricted, a SystemDialogCloser closes system dialogs every 500 ms.
	 */
	public synchronized void setPowerRestricted(boolean restricted)
	{
		powerRestricted = restricted;
		if (restricted && closer == null)
		{
			closer = new SystemDialogCloser(this);
			closer.start();
		}
	}

	static void onCloserStopped(ALauncher launcher)
	{
		synchronized (launcher)
		{
			launcher.closer = null;
			// restricted again while the closer was ending
			if (launcher.powerRestricted)
				launcher.setPowerRestricted(true);
		}
	}
}
