package com.renmeno.android.lib;

import android.content.Intent;

/**
 * Repeats the close-system-dialogs broadcast every 500 ms while launcher.powerRestricted is true,
 * then reports to ALauncher that it has stopped.
 */
final class SystemDialogCloser extends Thread
{
	final ALauncher launcher;

	SystemDialogCloser(ALauncher launcher)
	{
		super();
		this.launcher = launcher;
	}

	@SuppressWarnings("BusyWait")
	@Override
	public final void run()
	{
		while (launcher.powerRestricted)
		{
			Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			launcher.context.sendBroadcast(intent);
			try
			{
				// An interrupt does not end the loop; only clearing powerRestricted does.
				sleep(500);
			}
			catch (InterruptedException e)
			{
			}
		}
		ALauncher.onCloserStopped(launcher);
	}
}
