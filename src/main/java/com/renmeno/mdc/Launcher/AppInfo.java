/*
 * Describes one launchable activity for the launcher grid: its package, activity class, label,
 * icon, and whether it belongs to a system or updated system app. The constructor reads everything
 * up front from the ResolveInfo and PackageManager and takes the icon from a cache shared by the
 * caller. Equality and hashing use only the package and class, so a HashSet keeps one entry per
 * activity.
 */
package com.renmeno.mdc.Launcher;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

public final class AppInfo
{
	private String packageName;
	private String label;
	private String className;
	private Drawable icon;
	private boolean systemApp = false;

	public AppInfo(PackageManager packageManager, ResolveInfo resolveInfo, HashMap<String, Drawable> iconCache)
	{
		this.packageName = resolveInfo.activityInfo.packageName;
		this.label = resolveInfo.loadLabel(packageManager).toString();
		this.className = resolveInfo.activityInfo.name;
		// The cache is keyed by package and activity class name and shared across loads, so each
		// icon is loaded only once.
		String iconKey = packageName + "/" + className;
		if (iconCache.containsKey(iconKey))
		{
			this.icon = iconCache.get(iconKey);
		}
		else
		{
			this.icon = resolveInfo.loadIcon(packageManager);
			iconCache.put(iconKey, icon);
		}
		try
		{
			final ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			// Either flag marks a system app; if the package can no longer be found, systemApp
			// stays false.
			systemApp = (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) > 0;
		}
		catch (NameNotFoundException ignore) {}
	}

	public final String getPackageName()
	{
		return this.packageName;
	}

	public final String getLabel()
	{
		return this.label;
	}

	public final Drawable getIcon()
	{
		return this.icon;
	}

	public final String getClassName()
	{
		return this.className;
	}

	public final boolean isSystemApp()
	{
		return this.systemApp;
	}

	@Override
	public final boolean equals(Object o)
	{
		boolean result = false;
		if ((o instanceof AppInfo))
		{
			AppInfo item = (AppInfo)o;
			result = (this.packageName.equals(item.packageName) && (this.className.equals(item.className)));
		}
		return result;
	}

	@Override
	public final int hashCode()
	{
		long prime = 2654435761L;
		// The cast keeps only the low 32 bits of the long product; the hash agrees with equals
		// because both use only the two names.
		return this.packageName.hashCode() + (int)(prime * this.className.hashCode());
	}
}
