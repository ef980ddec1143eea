package com.renmeno.android.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renmeno.clientAPI.Notifier;

/**
 * Tells the Notifier of packages added (notifyWith), removed (clear) and replaced
 * (notifyListeners).
 */
final class PolicyWatcher extends BroadcastReceiver
{
	private Context context;
	private Notifier notifier;

	PolicyWatcher(AppInstallManager owner)
	{
	}

	void start(Context context, Notifier notifier)
	{
		this.context = context;
		this.notifier = notifier;
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");
		context.registerReceiver(this, filter);
	}

	void stop()
	{
		context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))
		{
			notifier.notifyWith(intent.getData().getSchemeSpecificPart());
		}
		else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()))
		{
			notifier.clear();
		}
		else
		{
			notifier.notifyListeners();
		}
	}
}
