package com.renmeno.android.lib;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Looper;
import android.view.WindowManager;

import com.renmeno.location.Logger;
import com.renmeno.sync.AppConfig;

/**
 * Shows the progress dialog of MDMotorolaEDM while the EDM adds the account. The dialog lives on
 * this thread's looper, which ends when MDMotorolaEDM dismisses it.
 */
final class CredentialRequestThread extends Thread
{
	final MDMotorolaEDM owner;

	CredentialRequestThread(MDMotorolaEDM owner)
	{
		super("CredentialRequestThread");
		this.owner = owner;
	}

	@Override
	public void run()
	{
		Looper.prepare();
		final Looper looper = Looper.myLooper();
		synchronized (owner)
		{
			try
			{
				ProgressDialog pd = new ProgressDialog(owner.context);
				pd.setMessage(AppConfig.getInstance().loadingMessage);
				pd.setCancelable(false);
				// no activity to attach to: a system-alert window
				pd.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				pd.setOnDismissListener(d -> looper.quit());
				pd.show();
				owner.pd = pd;
			}
			catch (RuntimeException e)
			{
				Logger.warning("CredentialRequestThread.show", e);
				return;
			}
		}
		Looper.loop();
	}
}
