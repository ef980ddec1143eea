package com.renmeno.mdc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * An app added or removed rebuilds the recommended list in its current order, so the rows show
 * the new installed state.
 */
final class PackageChangeReceiver extends BroadcastReceiver
{
	final RecommendedActivity activity;

	PackageChangeReceiver(RecommendedActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		this.activity.sortBy(this.activity.sortMode);
	}
}
