/*
 * Calls acknowledge on the owning listener's notification, off the UI thread.
 */
package com.renmeno.mdc;

final class NotificationThread extends Thread
{
	final NotificationClickListener owner;

	NotificationThread(NotificationClickListener listener)
	{
		this.owner = listener;
	}

	@Override
	public final void run()
	{
		this.owner.notification.acknowledge();
	}
}
