/*
 * Shows a long toast with the given text, using MDService.instance's application context rather
 * than the stored service. Toast.makeText needs a thread with a Looper, such as the main thread.
 */
package com.renmeno.mdc;

import android.widget.Toast;

final class ServiceToastRunnable implements Runnable
{
	final int duration;
	final MDService service;
	final String toast;
	
	ServiceToastRunnable(MDService service, String toast)
	{
		this.service = service;
		this.toast = toast;
		this.duration = Toast.LENGTH_LONG;
	}

	@Override
	public final void run()
	{
		Toast.makeText(MDService.instance.getApplicationContext(), this.toast, this.duration).show();
	}
}
