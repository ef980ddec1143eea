/*
 * Shows the activity's progress spinner and polls in the background until MDService and its
 * manager exist and the manager is no longer busy. It then hides the spinner and reports to
 * MDActivity.onStatusCheckDone on the UI thread.
 */
package com.renmeno.mdc;

import android.os.AsyncTask;

final class MDActivityLoadTask extends AsyncTask
{
	final MDActivity activity;
	
	MDActivityLoadTask(MDActivity app)
	{
		this.activity = app;
	}

	@Override
	protected final Object doInBackground(Object ... params)
	{
		return waitForService();
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		this.activity.setSupportProgressBarIndeterminateVisibility(false);
		MDActivity.onStatusCheckDone(this.activity);
	}

	@Override
	protected final void onPreExecute()
	{
		this.activity.setSupportProgressBarIndeterminateVisibility(true);
	}

	private static Void waitForService()
	{
		// Checks every 500 ms with no time limit; an interrupt is ignored and polling goes on.
		while (MDService.getInstance() == null
				|| MDService.getInstance().getManager() == null
				|| MDService.getInstance().getManager().isBusy())
		{
			try
			{
				Thread.sleep(500L);
			}
			catch (InterruptedException ex)
			{
			}
		}
		return null;
	}
}
