/*
 * Shows the launchable apps in a grid, filled by an AppsLoader that runs under id 0 of the
 * fragment's loader manager. The grid stays hidden until the first result arrives. A
 * PackageChangeReceiver restarts the loader on package, external-storage or launcher config
 * broadcasts. The icon cache lives in the fragment and is handed to each new loader, so restarts
 * reuse icons already loaded. Tapping a cell launches that app's activity.
 */
package com.renmeno.mdc.Launcher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;

import com.renmeno.location.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class AppsGridFragment extends GridFragment implements LoaderCallbacks<ArrayList<AppInfo>>
{
	AppListAdapter adapter;
	HashMap<String, Drawable> iconCache = new HashMap<String, Drawable>();
	private BroadcastReceiver receiver = new PackageChangeReceiver(this);
	/**
	 * This flag keeps the receiver from being registered twice if onActivityCreated runs again,
	 * and from being unregistered twice.
	 */
	boolean receiverRegistered = false;

	public void onLoadFinished(Loader<ArrayList<AppInfo>> loader, ArrayList<AppInfo> apps)
	{
		this.adapter.replaceItems(apps);
		// The grid animates in only when the fragment is resumed; a result that arrives earlier
		// appears without animation.
		if (isResumed()) {
			setGridShown(true);
		} else {
			setGridShownNoAnimation();
		}
	}

	public Loader<ArrayList<AppInfo>> onCreateLoader(int id, Bundle args)
	{
		return new AppsLoader(getActivity(), this.iconCache);
	}

	public void onLoaderReset(Loader<ArrayList<AppInfo>> loader)
	{
		this.adapter.replaceItems(null);
	}

	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setEmptyText("No Applications");
		this.adapter = new AppListAdapter(getActivity());
		setGridAdapter(this.adapter);
		setGridShown(false);
		getLoaderManager().initLoader(0, null, this);
		if (!this.receiverRegistered)
		{
			this.receiverRegistered = true;
			IntentFilter packageFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
			packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
			// Package broadcasts carry a package: data URI, so this filter needs that scheme to
			// match them. The external-storage actions carry no data, so they get their own filter
			// without it.
			packageFilter.addDataScheme("package");
			getActivity().registerReceiver(this.receiver, packageFilter);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE");
			intentFilter.addAction("android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE");
			getActivity().registerReceiver(this.receiver, intentFilter);
			IntentFilter configFilter = new IntentFilter("ACTION_LAUNCHER_CONFIG_CHANGED");
			getActivity().registerReceiver(this.receiver, configFilter);
		}
	}

	@Override
	public final void onGridItemClick(int position)
	{
		AppInfo appInfo = (AppInfo)this.gridAdapter.getItem(position);
		if (appInfo != null) {
			try
			{
				Intent intent = new Intent("android.intent.action.MAIN");
				intent.addCategory("android.intent.category.LAUNCHER");
				// The launch uses an explicit component built from the stored package and class. A
				// failed launch, such as an activity gone since the last load, is only logged.
				intent.setComponent(new ComponentName(appInfo.getPackageName(), appInfo.getClassName()));
				startActivity(intent);
			}
			catch (Exception e)
			{
				Logger.warning("onGridItemClick failed to launch activity " + appInfo.getPackageName() + " " + appInfo.getClassName());
			}
		}
	}

	public void onDestroy()
	{
		if (this.receiverRegistered)
		{
			// One unregister call drops all three registrations, since they share the same
			// receiver object.
			getActivity().unregisterReceiver(this.receiver);
			this.receiverRegistered = false;
		}
		super.onDestroy();
	}
}
