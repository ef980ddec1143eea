/*
 * Restarts the fragment's app loader, id 0, on every broadcast it is registered for, so the grid
 * is rebuilt from a fresh package scan.
 */
package com.renmeno.mdc.Launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class PackageChangeReceiver extends BroadcastReceiver
{
	final AppsGridFragment fragment;

	PackageChangeReceiver(AppsGridFragment fragment)
	{
		this.fragment = fragment;
	}

	public final void onReceive(Context context, Intent intent)
	{
		this.fragment.getLoaderManager().restartLoader(0, null, this.fragment);
	}
}
