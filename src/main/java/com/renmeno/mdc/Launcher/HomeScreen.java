/*
 * Home-screen activity that starts MDService on creation and records in logcatActive whether a
 * logcat command run through CTService returned lines. While logcatActive is false, losing window
 * focus while this app's package holds the top activity moves the task back to front and
 * broadcasts a close of system dialogs. The back key is ignored, and a new intent relaunches the
 * home intent unless it is already marked as brought to front. A RecentsWatchdog thread runs when
 * CTService reports no V9 support and is interrupted in onDestroy.
 */
package com.renmeno.mdc.Launcher;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.renmeno.android.lib.common.CTService;
import com.renmeno.mdc.MDService;
import com.renmeno.mdc.support.R;

public class HomeScreen extends FragmentActivity
{
	boolean logcatActive = false;
	private Thread windowCloser = new RecentsWatchdog(this, "windowCloserThread");

	@SuppressLint({"NewApi"})
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, so this call has to stay ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		startService(new Intent(this, MDService.class));
		setContentView(R.layout.homescreen);
		String[] logcatLines;
		if (CTService.getInstance().supportsAdvancedRemote())
		{
			logcatLines = CTService.getInstance().runCommand("logcat -t 100");
			if ((logcatLines != null) && (logcatLines.length > 0)) {
				this.logcatActive = true;
			}
		}
		if (!CTService.getInstance().supportsV9()) {
			this.windowCloser.start();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Item id 1 is the case matched in onMenuItemSelected.
		menu.add(0, 1, 0, com.renmeno.sync.AppConfig.getInstance().settingsTitle);
		return true;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem menuItem)
	{
		boolean result = false;
		switch (menuItem.getItemId())
		{
			case 1:
				PackageManager packageManager = getPackageManager();
				// Opens the system settings app through its launch intent.
				Intent launchIntent = packageManager.getLaunchIntentForPackage("com.android.settings");
				startActivity(launchIntent);
				result = true;
				break;
			default: result = super.onMenuItemSelected(featureId, menuItem);
		}
		return result;
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus)
		{
			if (!this.logcatActive)
			{
				boolean isLauncherOnTop = false;
				try
				{
					// A failed lookup counts as not on top, including a null package that makes
					// equals throw.
					isLauncherOnTop = MDService.getTopActivityPackage().equals(getPackageName());
				} catch (Exception ignore) {}
				if (isLauncherOnTop)
				{
					ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					bringToFront(activityManager);
					Intent intent = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
					sendBroadcast(intent);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	final void bringToFront(ActivityManager activityManager)
	{
		// moveTaskToFront exists only from Honeycomb on, so on older platforms this does nothing.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			activityManager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
		}
	}

	protected void onDestroy()
	{
		this.windowCloser.interrupt();
		super.onDestroy();
	}

	/**
	 * Left empty, so the back key cannot leave the home screen.
	 */
	public void onBackPressed() {}

	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// The flag is tested against itself, so the branch runs only when the incoming intent
		// lacks it. The home intent sent here sets that bit, so if it comes back here it does not
		// relaunch again.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
		{
			Intent homeIntent = new Intent("android.intent.action.MAIN");
			homeIntent.addCategory("android.intent.category.HOME");
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(homeIntent);
		}
	}
}
