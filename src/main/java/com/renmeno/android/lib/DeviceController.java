package com.renmeno.android.lib;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.renmeno.android.lib.common.ConnectionState;
import com.renmeno.clientAPI.Options;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.mdc.AlarmReceiver;
import com.renmeno.mdc.MDActivity;
import com.renmeno.mdc.MDService;
import com.renmeno.mdc.support.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Notifies the user, controls the application and manages the wake lock and its wake-up alarm.
 *
 * @see				Options
 */
public final class DeviceController implements Options
{
	private MDService service;
	private Context context;

	/**
	 * Each setOption call takes the next value, starting at 0. It serves as both the notification
	 * id and the intent data, so earlier notifications are neither replaced nor merged.
	 */
	int messageCounter = 0;
	/**
	 * Partial wake lock that commit() acquires and setDelay() releases. It stays null if the
	 * constructor fails to create it.
	 */
	PowerManager.WakeLock wakeLock;
	/**
	 * Pending wake-up alarm set by setDelay(). commit() cancels it and clears this field.
	 */
	PendingIntent alarmIntent;

	/**
	 * Creates a controller instance
	 *
	 * @param		service
	 * 							main service
	 * @param		context
	 * 							main context
	 */
	public DeviceController(MDService service, Context context)
	{
		this.service = service;
		this.context = context;
		try
		{
			PowerManager powerManager = (PowerManager) this.service.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the screen may be off. By default it
			// counts acquires, so each commit() needs a matching setDelay().
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DeviceAgent");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Notifies the user; shows the message directly if this application is on top,
	 * otherwise posts a notification
	 *
	 * @param		title
	 * 							title for the message
	 * @param		str
	 * 							body of the message
	 */
	@Override
	public final void setOption(String title, String str)
	{
		int id = messageCounter++;

		// A distinct data URI per message keeps each PendingIntent separate, even though all of
		// them use request code 0 with FLAG_UPDATE_CURRENT.
		Intent intent = new Intent("", Uri.parse(String.valueOf(id)), context, MDActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		Bundle msg = new Bundle();
		msg.putInt("type", 1);
		msg.putString("msg", str);
		msg.putString("title", title);

		String name = MDService.getTopActivityPackage();

		if (name.equalsIgnoreCase(context.getPackageName()))
		{
			// Only the direct path, used when this application is on top, sets dont_hide.
			msg.putString("dont_hide", "1");
			intent.putExtras(msg);
			service.startActivity(intent);
		}
		else
		{
			intent.putExtras(msg);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setSmallIcon(R.drawable.notification_icon);
			builder.setContentTitle(title);
			builder.setContentText(str);
			builder.setAutoCancel(true);
			builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(id, builder.build());
		}
	}

	/**
	 * Shows a message to the user and waits synchronously until the result is set.
	 *
	 * @param		msg
	 * 							Message to display to the user
	 * @return		true if the result set while waiting is positive; else false
	 */
	@Override
	public final boolean isSet(String msg)
	{
		ConnectionState state = ConnectionState.getInstance();

		// Marks the question unanswered, so a stale answer cannot be returned and an answer given
		// before the wait below is still seen.
		state.setResult(Integer.MIN_VALUE);

		// The current time as data makes each dialog intent distinct.
		Intent intent = new Intent("", Uri.parse(String.valueOf(new Date().getTime())), context, MDActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		Bundle bundle = new Bundle();
		bundle.putInt("type", 2);
		bundle.putString("msg", msg);

		intent.putExtras(bundle);
		service.startActivity(intent);

		synchronized (state)
		{
			try
			{
				// Blocks the calling thread until a dialog sets a result on the shared
				// ConnectionState and notifies.
				while (state.getResult() == Integer.MIN_VALUE)
				{
					state.wait();
				}
			}
			catch (InterruptedException e)
			{
				// On interrupt the current result is returned. It is still unanswered, meaning
				// false, unless it was set meanwhile.
				Logger.fatal("displayMsg wait", e);
			}
		}

		// Only a positive result counts; 0 or a negative result gives false.
		return state.getResult() > 0;
	}

	/**
	 * Broadcasts message type 1000 to the main activity.
	 */
	@Override
	public final void reset()
	{
		Intent intent = new Intent("com.renmeno.mydevice.main.message");
		intent.putExtra("type", 1000);
		service.sendBroadcast(intent);
	}

	/**
	 * Launches this application's main activity
	 */
	@Override
	public final void load()
	{
		try
		{
			PackageManager manager = service.getPackageManager();
			Intent intent = context.getPackageManager().getLaunchIntentForPackage
					(manager.getPackageInfo(service.getPackageName(), 0)
					.packageName);
			context.startActivity(intent);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Broadcasts message type 1002 to the main activity.
	 */
	@Override
	public final void save()
	{
		Intent intent = new Intent("com.renmeno.mydevice.main.message");
		intent.putExtra("type", 1002);
		service.sendBroadcast(intent);
	}

	/**
	 * Broadcasts message type 1001, stops the service and exits the process
	 */
	@Override
	public final void apply()
	{
		Intent intent = new Intent("com.renmeno.mydevice.main.message");
		intent.putExtra("type", 1001);
		service.sendBroadcast(intent);

		service.stopService(new Intent(service, MDService.class));
		// Ends the process. The broadcast and the stop request are issued first, and nothing after
		// this line runs.
		System.exit(0);
	}

	/**
	 * Passes a message to the service
	 *
	 * @param str
	 * 							message
	 */
	@Override
	public final void remove(String str)
	{
		service.notifyUser(str);
	}

	/**
	 * Stores whether the application runs after a restart
	 *
	 * @param		value
	 * 							true stores no value (enabled); false stores "disable"
	 * @throws		ApiException
	 * 							if fails
	 */
	@Override
	public final void setEnabledFlag(boolean value) throws ApiException
	{
		AdminRemovalHandler adminHandler = new AdminRemovalHandler(context);
		// Storing null marks the flag as enabled; only false stores a value.
		adminHandler.putValue("RUN_AFTER_RESTART_STORAGE", value ? null : "disable");
	}

	/**
	 * Cancels a pending wake-up alarm and acquires the wake lock
	 */
	@Override
	public final void commit()
	{
		// Cancels the wake-up alarm first so it cannot fire while the device is already awake. A
		// failed cancel is ignored and the reference is still dropped.
		if (alarmIntent != null)
		{
			try
			{
				AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
				am.cancel(alarmIntent);
			}
			catch (Exception exception)
			{
			}
			alarmIntent = null;
		}
		wakeLock.acquire();
		if (Logger.isDebugEnabled())
		{
			Logger.debug("acquireWakeLock");
		}
	}

	/**
	 * Releases the wake lock and sets an alarm to wake up after the delay
	 *
	 * @param		delay
	 * 							time to delay in milliseconds
	 */
	@Override
	public final void setDelay(long delay)
	{
		if (!wakeLock.isHeld())
		{
			Logger.warning("releaseWakeLock while lock not held");
		}
		else
		{
			wakeLock.release();
		}

		AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(service, AlarmReceiver.class);
		// A fixed request code with no flags returns the same PendingIntent each time. The alarm
		// set below therefore replaces any earlier one rather than adding another.
		alarmIntent = PendingIntent.getBroadcast(service, 963773897, intent, 0);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// The delay is cast to int, so it must stay within 2147483647 ms, about 24.8 days; larger
		// values wrap.
		calendar.add(Calendar.MILLISECOND, (int) delay);
		// RTC_WAKEUP wakes the device at that wall-clock time.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
		if (Logger.isDebugEnabled())
		{
			Logger.debug("releaseWakeLock " + delay);
		}
	}
}
