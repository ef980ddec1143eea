/*
 * On click, acknowledges the push notification on a separate NotificationThread. Without waiting
 * for that to finish, it runs the activity's handling for the stored menu item.
 */
package com.renmeno.mdc;

import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.renmeno.android.lib.common.ACTPushNotification;

final class NotificationClickListener implements View.OnClickListener
{
	final ACTPushNotification notification;
	final MenuItem item;
	final MDActivity activity;
	
	NotificationClickListener(MDActivity activity, ACTPushNotification notification, MenuItem item)
	{
		this.activity = activity;
		this.notification = notification;
		this.item = item;
	}

	@Override
	public final void onClick(View v)
	{
		new NotificationThread(this).start();
		this.activity.onOptionsItemSelected(this.item);
	}
}
