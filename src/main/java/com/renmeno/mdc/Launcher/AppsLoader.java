/*
 * Builds, on a background thread, the sorted list of apps the launcher may show. It starts from
 * every activity answering the MAIN/LAUNCHER intent and filters them against the listed app ids
 * from MDService's manager, plus extras switched on by AdminRemovalHandler settings. Each result
 * is cached in items, and deliverResult passes it on only while the loader is started.
 * onStartLoading redelivers the cache and reloads only when content changed or nothing is cached,
 * and onReset drops the cache so the next start loads afresh.
 */
package com.renmeno.mdc.Launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.v4.content.AsyncTaskLoader;

import com.renmeno.android.lib.AdminRemovalHandler;
import com.renmeno.location.CellKeyMap;
import com.renmeno.mdc.MDService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AppsLoader extends AsyncTaskLoader<ArrayList<AppInfo>>
{
	ArrayList<AppInfo> items;
	final PackageManager packageManager;
	private AdminRemovalHandler settings;
	private HashMap<String, Drawable> iconCache;
	public static final Comparator<AppInfo> LABEL_COMPARATOR = new AppLabelComparator();

	private void deliverItems(ArrayList<AppInfo> apps)
	{
		isReset();
		this.items = apps;
		if (isStarted()) {
			super.deliverResult(apps);
		}
	}

	public final void deliverResult(ArrayList<AppInfo> apps)
	{
		deliverItems(apps);
	}

	public final ArrayList<AppInfo> loadInBackground()
	{
		Context context = getContext();
		Intent intent = new Intent("android.intent.action.MAIN", null);
		intent.addCategory("android.intent.category.LAUNCHER");
		List<ResolveInfo> resolveInfos = this.packageManager.queryIntentActivities(intent, 0);
		// This holds the manager's listed app ids when the service and its manager exist;
		// otherwise it is a new CellKeyMap(1), so the e-mail entries below can still be added.
		final CellKeyMap allowedPackages;
		if ((MDService.getInstance() != null) && (MDService.getInstance().getManager() != null)) {
			allowedPackages = MDService.getInstance().getManager().getListedAppIds();
		} else {
			allowedPackages = new CellKeyMap(1);
		}
		// These are substrings matched against the package names of system apps only; for example,
		// "com.android.dialer" contains "dialer".
		final List<String> allowedSystemApps = new ArrayList<String>();
		// Decide which system apps to show.
		if (settings.isEnabled("LAUNCHER_PHONE_STORAGE"))
		{
			allowedSystemApps.add("phone");
			allowedSystemApps.add("contacts");
			allowedSystemApps.add("dialer");
		}
		if (settings.isEnabled("LAUNCHER_MESSAGE_STORAGE"))
		{
			allowedSystemApps.add("mms");
			allowedSystemApps.add("conversations");
		}
		// The e-mail apps are allowed by package name when this setting is on.
		if (settings.isEnabled("LAUNCHER_EMAIL_STORAGE"))
		{
			allowedPackages.put("com.android.email", "com.android.email");
			allowedPackages.put("com.google.android.gm", "com.google.android.gm");
		}
		String ownPackageName = "";
		if (settings.isEnabled("LAUNCHER_MDM_APPS_STORAGE"))
		{
			// This app's own activities are allowed when this setting is on.
			ownPackageName = context.getPackageName();
		}
		// A set drops repeated entries of the same activity.
		Set<AppInfo> uniqueItems = new HashSet<AppInfo>(resolveInfos.size());
		for (ResolveInfo resolveInfo : resolveInfos)
		{
			AppInfo appInfo = new AppInfo(this.packageManager, resolveInfo, this.iconCache);
			String packageName = appInfo.getPackageName();
			// Keep an allowed package, this app, or a matching system app, as long as it can be launched.
			if ((allowedPackages.contains(packageName) 
					|| packageName.equals(ownPackageName) 
					|| (containsAnyOf(allowedSystemApps, packageName) && appInfo.isSystemApp()))
					&& (context.getPackageManager().getLaunchIntentForPackage(packageName) != null))
			{
				uniqueItems.add(appInfo);
			}
		}
		ArrayList<AppInfo> uniqueArray = new ArrayList<AppInfo>(uniqueItems);
		// Copying out of the set loses any order, so sorting by label with the locale collator
		// happens last.
		Collections.sort(uniqueArray, LABEL_COMPARATOR);
		return uniqueArray;
	}

	public AppsLoader(Context context, HashMap<String,Drawable> iconCache)
	{
		super(context);
		this.packageManager = context.getPackageManager();
		this.settings = new AdminRemovalHandler(context);
		this.iconCache = iconCache;
	}

	protected final void onStartLoading()
	{
		// A cached list is shown at once, even if a reload follows.
		if (this.items != null) {
			deliverItems(this.items);
		}
		// takeContentChanged also clears the changed flag, so one change triggers one reload.
		if (takeContentChanged() || this.items == null) {
			forceLoad();
		}
	}

	protected final void onStopLoading()
	{
		cancelLoad();
	}

	protected final void onReset()
	{
		cancelLoad();
		if (this.items != null)
		{
			// Dropping the cache makes the next start run a fresh load.
			this.items = null;
		}
	}

	private static boolean containsAnyOf(List<String> values, String text)
	{
		boolean found = false;
		for (String value : values)
		{
		    // This is a substring test: "com.android.mms" matches "mms", and so would any package
		    // whose name contains it.
		    if (text.contains(value))
		    {
		        found = true;
		        break;
		    }
		}
		return found;
	}
}
