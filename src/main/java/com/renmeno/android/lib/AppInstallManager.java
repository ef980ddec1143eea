package com.renmeno.android.lib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.renmeno.android.lib.LG.GateServiceConnector;
import com.renmeno.android.lib.SAFE.SafeServiceConnector;
import com.renmeno.android.lib.Sony.SonyEdmClient;
import com.renmeno.android.lib.common.ACTPushNotification;
import com.renmeno.android.lib.common.AppManager;
import com.renmeno.android.lib.common.CTService;
import com.renmeno.android.lib.common.FileSystemAccess;
import com.renmeno.android.lib.common.HttpClient;
import com.renmeno.android.lib.common.LocalFileStream;
import com.renmeno.android.lib.secureROM.RenmenoManagerHolder;
import com.renmeno.clientAPI.MessageBody;
import com.renmeno.clientAPI.MessageSender;
import com.renmeno.clientAPI.Notifier;
import com.renmeno.error.ApiException;
import com.renmeno.location.AppInfo;
import com.renmeno.location.ContactList;
import com.renmeno.location.Logger;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class AppInstallManager implements MessageSender
{
	private Context context;
	private boolean canInstall = false;
	private boolean canDelete = false;
	private PackageManager packageManager;
	private PolicyWatcher policyWatcher;
	private SafeServiceConnector safeServiceConnector;
	private GateServiceConnector gateServiceConnector;
	HttpClient httpClient = new HttpClient();
	private LocalFileStream localFileStream = new LocalFileStream();
	private RenmenoManagerHolder managerHolder;
	private SonyEdmClient sonyEdmClient;
	private AppManager appManager;

	public AppInstallManager(Context context, SafeServiceConnector safeServiceConnector, GateServiceConnector gateServiceConnector, RenmenoManagerHolder managerHolder, SonyEdmClient sonyEdmClient)
	{
		this.context = context;
		this.safeServiceConnector = safeServiceConnector;
		this.gateServiceConnector = gateServiceConnector;
		this.managerHolder = managerHolder;
		this.sonyEdmClient = sonyEdmClient;
		appManager = new AppManager(context);

		packageManager = this.context.getPackageManager();
		if (packageManager.checkPermission(Manifest.permission.INSTALL_PACKAGES, this.context.getPackageName()) == PackageManager.PERMISSION_GRANTED)
		{
			canInstall = true;
		}
		if (packageManager.checkPermission(Manifest.permission.DELETE_PACKAGES, this.context.getPackageName()) == PackageManager.PERMISSION_GRANTED)
		{
			canDelete = true;
		}
	}

	@Override
	public void setCallback(Notifier notifier)
	{
		if (notifier != null)
		{
			policyWatcher = new PolicyWatcher(this);
			policyWatcher.start(context, notifier);
		}
		else if (policyWatcher != null)
		{
			policyWatcher.stop();
			policyWatcher = null;
		}
	}

	/**
	 * Returns true if applications can be installed and removed without user
	 * interaction on this device.
	 */
	private boolean canManageApps()
	{
		if (canInstall || safeServiceConnector != null || CTService.getInstance().supportsSettingsWrite() || gateServiceConnector != null)
		{
			return true;
		}
		if (sonyEdmClient != null && sonyEdmClient.isActive())
		{
			return true;
		}
		return false;
	}

	@Override
	public void install(final AppInfo appInfo, final ContactList contacts, final String sha1, final String text, final String content)
	{
		new InstallTask(this, contacts, appInfo, content, sha1, text).execute((Void) null);
	}

	@Override
	public void install(AppInfo appInfo, ContactList contacts, String text) throws ApiException
	{
		if (!ACTPushNotification.hasGooglePlay(context))
		{
			throw new ApiException("Device does not have google play");
		}
		String uri = (String) contacts.getFirst().getValue();

		if (uri.contains("market://details?id=") || uri.contains("market://play.google.com/store/apps/details?id="))
		{
			if (uri.contains("market://play.google.com/store/apps/details?id="))
			{
				uri = "market://details?id=" + uri.substring(uri.indexOf('=') + 1);
			}
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			if (text != null)
			{
				showIntentNotification(intent, appInfo.name, text, appInfo.packageName.hashCode());
			}
			else
			{
				cancelNotification(appInfo.packageName.hashCode());
				context.startActivity(intent);
			}
		}
		else
		{
			throw new ApiException("invalid market URL");
		}
	}

	@Override
	public void uninstall(AppInfo appInfo, String text) throws ApiException
	{
		String pkg;
		if (appInfo.installedPackage != null)
		{
			pkg = appInfo.installedPackage;
		}
		else if (appInfo.packageName != null)
		{
			pkg = appInfo.packageName;
		}
		else
		{
			throw new ApiException("missing package name");
		}
		if (canManageApps())
		{
			uninstall(appInfo);
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			if (text != null)
			{
				showIntentNotification(intent, appInfo.name, text, appInfo.packageName.hashCode());
			}
			else
			{
				cancelNotification(appInfo.packageName.hashCode());
				context.startActivity(intent);
			}
		}
	}

	@Override
	public void uninstallSelf() throws ApiException
	{
		if (canManageApps() && safeServiceConnector == null && gateServiceConnector == null)
		{
			AppInfo appInfo = new AppInfo();
			appInfo.packageName = context.getPackageName();
			uninstall(appInfo);
		}
		else
		{
			if (safeServiceConnector != null)
			{
				Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:com.renmeno.safeservice"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			else if (gateServiceConnector != null)
			{
				Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:com.renmeno.gateservice"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

			Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + context.getPackageName()));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	@Override
	public boolean clearUserData(AppInfo appInfo)
	{
		boolean isSent = false;
		if (CTService.getInstance().supportsForceStop())
		{
			CTService.getInstance().forceStop(appInfo.packageName);
			isSent = CTService.getInstance().clearUserData(appInfo.packageName);
		}
		return isSent;
	}

	@Override
	public void release(AppInfo appInfo)
	{
		NotificationManager notMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notMan.cancel(appInfo.packageName.hashCode());
	}

	@Override
	public void setDefaultPolicy(MessageBody descriptor) throws ApiException
	{
		if (managerHolder.getApiVersion() > 1)
		{
			MessageBody lockdown = new MessageBody();
			managerHolder.getManager().dynPermSetPolicy(context.getPackageName(), buildPermissionList(lockdown));
			if (!managerHolder.getManager().dynPermSetDefaultPolicy(buildPermissionList(descriptor)))
			{
				throw new ApiException("dynPermSetDefaultPolicy");
			}

		}
	}

	@Override
	public void setPolicy(AppInfo appInfo, MessageBody descriptor) throws ApiException
	{
		if (managerHolder.getApiVersion() > 1 && !managerHolder.getManager().dynPermSetPolicy(appInfo.packageName, buildPermissionList(descriptor)))
		{
			throw new ApiException("dynPermSetPolicy " + appInfo.packageName);
		}
	}

	@Override
	public void removePolicy(AppInfo appInfo) throws ApiException
	{
		if (managerHolder.getApiVersion() > 1 && !managerHolder.getManager().dynPermRemovePolicy(appInfo.packageName))
		{
			throw new ApiException("dynPermRemovePolicy " + appInfo.packageName);
		}
	}

	/**
	 * Get the pending capabilities as a bit field.
	 *
	 * @return the pending capabilities
	 */
	@Override
	public int getCapabilities()
	{
		int ret = (1 << 0) | (1 << 2) | (1 << 4);
		if (ACTPushNotification.hasGooglePlay(context)) {
			ret |= (1 << 1);
		}
		if (canManageApps()) {
			ret |= 1 << 3;
		}
		if (CTService.getInstance().supportsForceStop()) {
			ret |= 1 << 5;
		}
		if (managerHolder != null && managerHolder.getApiVersion() > 1) {
			ret |= 1 << 6;
		}
		return ret;
	}

	public void install(String path, String hash, String text, int notificationId, AppInfo appInfo) throws ApiException
	{
		if (hash != null && LocalFileStream.sha1Hex(path).compareTo(hash) != 0)
		{
			throw new ApiException("sha1 signature mismatch");
		}

		if (canManageApps())
		{
			boolean status = true;
			String error = null;

			// entering silent installation state
			if (appInfo != null)
			{
				showNotification(notificationId, appInfo.name, AppConfig.getInstance().installingText, true, true);
			}

			boolean changedState = false;

			if (managerHolder != null)
			{
				changedState = managerHolder.getManager().getApplicationInstallState() == 0;
				if (changedState)
				{
					managerHolder.getManager().setAppInstallState(1);
				}
			}

			if (canInstall)
			{
				status = silentInstall(path);
				if (!status)
				{
					error = "Silent install failed to install app";
				}
			}
			else if (safeServiceConnector != null)
			{
				status = safeServiceConnector.installApplication(path);
				if (!status)
				{
					error = "Samsung EDM failed to install app";
				}
			}
			else if (gateServiceConnector != null)
			{
				status = gateServiceConnector.setAppAllowed(path);
				if (!status)
				{
					error = "LG EDM failed to install app";
				}
			}
			else if (CTService.getInstance().supportsSettingsWrite())
			{
				status = CTService.getInstance().installPackage(path);
				if (!status)
				{
					error = "CT service failed to install app";
				}
			}
			else if (sonyEdmClient != null && sonyEdmClient.isActive())
			{
				status = sonyEdmClient.installApplication(path);
				if (!status)
				{
					error = "Sony EDM failed to install app";
				}
			}

			else
			{
				error = "silent install not supported";
			}

			// installing done. Update notification
			if (appInfo != null)
			{
				if(status)
				{
					NotificationManager notMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					long megabytes = new File(path).length() / 1000000; // mbyte is 10^6, mbytes is 2^20
					int retries = 10 + (int) megabytes * 10;
					boolean installed = false;
					while(retries > 0)
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (InterruptedException e)
						{

						}
						retries--;

						try
						{
							if(appManager.isVersionMatch(appInfo,true))
							{
								installed = true;
								break;
							}
						}
						catch (RuntimeException e) {
							Logger.warning("m_applicationExplorer.isInstalled",e);
							notMan.cancel(notificationId);
							throw e;
						}
					}
					deleteTempFile(path);
					if(installed)
					{
						NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
						builder.setContentTitle(appInfo.name).setContentText(AppConfig.getInstance().installedText).setSmallIcon(R.drawable.notification_icon);
						builder.setAutoCancel(true);
						builder.setOngoing(false);

						Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
						PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
						builder.setContentIntent(pendingIntent);

						notMan.notify(notificationId, builder.build());
					}
					else
						showNotification(notificationId, appInfo.name, AppConfig.getInstance().installFailedText, false, false);
				}
				else
				{
					showNotification(notificationId, appInfo.name, AppConfig.getInstance().installFailedText, false, false);
				}
			}

			// returning to original installation state (disabled/enabled)
			if (managerHolder != null && changedState)
			{
				managerHolder.getManager().setAppInstallState(0);
			}

			if (!status)
			{
				throw new ApiException(error);
			}
		}

		else
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			if (text != null)
			{
				showIntentNotification(intent, appInfo.name, text, notificationId);
			}
			else
			{
				cancelNotification(notificationId);
				context.startActivity(intent);
			}
		}
	}

	private boolean silentInstall(String path)
	{
		boolean success = false;
		try
		{
			PackageManager pm = context.getPackageManager();
			if (pm.checkPermission(Manifest.permission.INSTALL_PACKAGES, context.getPackageName()) == PackageManager.PERMISSION_GRANTED)
			{
				for (Method method : pm.getClass().getMethods())
				{
					if (method.getName().equals("installPackage"))
					{
						try
						{
							int INSTALL_REPLACE_EXISTING = 0x00000002;
							method.invoke(pm, Uri.fromFile(new File(path)), null, INSTALL_REPLACE_EXISTING, null);
							success = true;
							break;
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			Logger.warning("silentInstall", ex);
		}
		return success;
	}

	private boolean silentUninstall(String pkg)
	{
		boolean success = false;
		try
		{
			PackageManager pm = context.getPackageManager();
			if (pm.checkPermission(Manifest.permission.DELETE_PACKAGES, context.getPackageName()) == PackageManager.PERMISSION_GRANTED)
			{
				for (Method method : pm.getClass().getMethods())
				{
					if (method.getName().equals("deletePackage"))
					{
						method.invoke(pm, pkg, null, 0x00000000);
						success = true;
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			Logger.warning("silentUninstall", ex);
		}
		return success;
	}

	// show notification with an intent for user to access
	private void showIntentNotification(Intent intent, String title, String text, int notificationId)
	{
		NotificationManager notMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(title).setContentText(text).setSmallIcon(R.drawable.notification_icon);
		builder.setAutoCancel(true);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		builder.setContentIntent(pendingIntent);

		notMan.notify(notificationId, builder.build());
	}

	// remove a previously shown notification
	private void cancelNotification(int notificationId)
	{
		NotificationManager notMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notMan.cancel(notificationId);
	}

	static void deleteTempFile(String path)
	{
		FileSystemAccess m_fileSystemAccess = new FileSystemAccess();
		try
		{
			m_fileSystemAccess.moveOrDelete(path, null, 1);
		}
		catch (Exception e)
		{
		}
	}

	private void uninstall(AppInfo appInfo) throws ApiException
	{
		boolean status = true;
		String error = null;

		if (canDelete)
		{
			status = silentUninstall(appInfo.packageName);
			if (!status)
			{
				error = "Silent uninstall failed to remove app " + appInfo.packageName;
			}
		}
		else if (safeServiceConnector != null)
		{
			status = safeServiceConnector.uninstallApplication(appInfo.packageName);
			if (!status)
			{
				error = "Samsung EDM failed to uninstall " + appInfo.packageName;
			}
		}
		else if (gateServiceConnector != null)
		{
			status = gateServiceConnector.isAppAllowed(appInfo.packageName);
			if (!status)
			{
				error = "LG EDM failed to uninstall " + appInfo.packageName;
			}
		}
		else if (CTService.getInstance().supportsSettingsWrite())
		{
			status = CTService.getInstance().uninstallPackage(appInfo.packageName);
			if (!status)
			{
				error = "CT service failed to uninstall " + appInfo.packageName;
			}
		}
		else if (sonyEdmClient != null && sonyEdmClient.isActive())
		{
			status = sonyEdmClient.uninstallApplication(appInfo.packageName);
			if (!status)
			{
				error = "Sony EDM failed to uninstall " + appInfo.packageName;
			}
		}

		else
		{
			error = "silent uninstall not supported";
		}

		if (!status)
		{
			throw new ApiException(error);
		}

		showNotification(appInfo.packageName.hashCode(), appInfo.name, AppConfig.getInstance().uninstalledText, false, false);
	}

	/**
	 * Show a notification to the user by passing in parameters
	 *
	 * @param notificationId id to associate with the notification.
	 * @param title title of notification.
	 * @param text text for body of notification.
	 * @param showProgress if true, progress indicator is made visible.
	 * @param ongoing if true, notification cannot be dismissed.
	 */
	void showNotification(final int notificationId, final String title, final String text, final boolean showProgress, final boolean ongoing)
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setAutoCancel(true);
		builder.setOngoing(ongoing);

		if (showProgress)
		{
			builder.setProgress(0, 0, true);
		}

		Intent intent = new Intent();
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		builder.setContentIntent(pendingIntent);

		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.notify(notificationId, builder.build());
	}

	@SuppressLint("InlinedApi")
	private static List buildPermissionList(MessageBody descriptor)
	{
		List<String> permissions = new ArrayList<String>();

		if (descriptor.processes) {
			permissions.add(Manifest.permission.KILL_BACKGROUND_PROCESSES);
			permissions.add(Manifest.permission.REORDER_TASKS);
			permissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
		}
		if (descriptor.network) {
			permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
			permissions.add(Manifest.permission.CHANGE_NETWORK_STATE);
			permissions.add(Manifest.permission.INTERNET);
		}
		if (descriptor.accounts) {
			permissions.add(Manifest.permission.AUTHENTICATE_ACCOUNTS);
			permissions.add(Manifest.permission.GET_ACCOUNTS);
			permissions.add(Manifest.permission.MANAGE_ACCOUNTS);
			permissions.add(Manifest.permission.READ_LOGS);
			permissions.add(Manifest.permission.READ_PROFILE);
			permissions.add(Manifest.permission.READ_USER_DICTIONARY);
			permissions.add(Manifest.permission.SUBSCRIBED_FEEDS_READ);
			permissions.add(Manifest.permission.SUBSCRIBED_FEEDS_WRITE);
			permissions.add(Manifest.permission.USE_CREDENTIALS);
			permissions.add(Manifest.permission.WRITE_PROFILE);
			permissions.add(Manifest.permission.WRITE_USER_DICTIONARY);
		}
		if (descriptor.contacts) {
			permissions.add(Manifest.permission.READ_CONTACTS);
			permissions.add(Manifest.permission.WRITE_CONTACTS);
		}
		if (descriptor.calendar) {
			permissions.add(Manifest.permission.READ_CALENDAR);
			permissions.add(Manifest.permission.WRITE_CALENDAR);
		}
		if (descriptor.location) {
			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			permissions.add(Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
			permissions.add(Manifest.permission.ACCESS_MOCK_LOCATION);
		}
		if (descriptor.messaging) {
			permissions.add(Manifest.permission.READ_SMS);
			permissions.add(Manifest.permission.WRITE_SMS);
			permissions.add(Manifest.permission.SEND_SMS);
			permissions.add(Manifest.permission.RECEIVE_SMS);
			permissions.add(Manifest.permission.RECEIVE_MMS);
			permissions.add(Manifest.permission.RECEIVE_WAP_PUSH);
		}
		if (descriptor.phone) {
			permissions.add(Manifest.permission.CALL_PHONE);
			permissions.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
			permissions.add(Manifest.permission.READ_CALL_LOG);
			permissions.add(Manifest.permission.READ_PHONE_STATE);
			permissions.add(Manifest.permission.USE_SIP);
			permissions.add(Manifest.permission.WRITE_CALL_LOG);
		}
		if (descriptor.storage) {
			permissions.add(Manifest.permission.MANAGE_DOCUMENTS);
			permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			permissions.add(Manifest.permission.CLEAR_APP_CACHE);
			permissions.add("android.permission.CLEAR_APP_USER_DATA");
			permissions.add(Manifest.permission.GET_PACKAGE_SIZE);
		}
		if (descriptor.camera) {
			permissions.add(Manifest.permission.CAMERA);
		}
		if (descriptor.microphone) {
			permissions.add(Manifest.permission.RECORD_AUDIO);
		}
		if (descriptor.wifi) {
			permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
			permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
			permissions.add(Manifest.permission.CHANGE_WIFI_MULTICAST_STATE);
		}
		if (descriptor.bluetooth) {
			permissions.add(Manifest.permission.BLUETOOTH);
			permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
			permissions.add(Manifest.permission.BLUETOOTH_PRIVILEGED);
		}
		if (descriptor.sensors) {
			permissions.add(Manifest.permission.BODY_SENSORS);
		}
		if (descriptor.settings) {
			permissions.add("com.android.voicemail.permission.ADD_VOICEMAIL");
			permissions.add("com.android.launcher.permission.UNINSTALL_SHORTCUT");
			permissions.add("com.android.voicemail.permission.WRITE_VOICEMAIL");
			permissions.add("com.android.voicemail.permission.READ_VOICEMAIL");
			permissions.add(Manifest.permission.BATTERY_STATS);
			permissions.add(Manifest.permission.READ_SYNC_SETTINGS);
			permissions.add(Manifest.permission.READ_SYNC_STATS);
			permissions.add(Manifest.permission.SET_TIME_ZONE);
			permissions.add(Manifest.permission.SET_WALLPAPER);
			permissions.add(Manifest.permission.SET_WALLPAPER_HINTS);
			permissions.add(Manifest.permission.WRITE_SETTINGS);
			permissions.add(Manifest.permission.WRITE_SYNC_SETTINGS);
		}

		if (descriptor.reserved) {
			// no permissions are mapped to this group
		}
		if (descriptor.system)
		{
			permissions.add(Manifest.permission.BIND_ACCESSIBILITY_SERVICE);
			permissions.add(Manifest.permission.BIND_DEVICE_ADMIN);
			permissions.add(Manifest.permission.BIND_NFC_SERVICE);
			permissions.add(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE);
			permissions.add(Manifest.permission.BIND_PRINT_SERVICE);
			permissions.add(Manifest.permission.BIND_REMOTEVIEWS);
			permissions.add(Manifest.permission.BIND_TEXT_SERVICE);
			permissions.add(Manifest.permission.BIND_TV_INPUT);
			permissions.add(Manifest.permission.BIND_VOICE_INTERACTION);
			permissions.add(Manifest.permission.BIND_VPN_SERVICE);
			permissions.add(Manifest.permission.BIND_WALLPAPER);
			permissions.add(Manifest.permission.BROADCAST_STICKY);
			permissions.add(Manifest.permission.CHANGE_CONFIGURATION);
			permissions.add(Manifest.permission.DISABLE_KEYGUARD);
			permissions.add(Manifest.permission.EXPAND_STATUS_BAR);
			permissions.add(Manifest.permission.FLASHLIGHT);
			permissions.add("com.android.launcher.permission.INSTALL_SHORTCUT");
			permissions.add(Manifest.permission.NFC);
			permissions.add("com.android.browser.permission.READ_HISTORY_BOOKMARKS");
			permissions.add("com.android.alarm.permission.SET_ALARM");
			permissions.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
			permissions.add(Manifest.permission.TRANSMIT_IR);
			permissions.add(Manifest.permission.VIBRATE);
			permissions.add(Manifest.permission.WAKE_LOCK);
			permissions.add("com.android.browser.permission.WRITE_HISTORY_BOOKMARKS");
		}

		// Always included
		permissions.add("android.permission.ACCESS_NOTIFICATIONS");
		permissions.add("android.permission.RECEIVE_EMERGENCY_BROADCAST");

		return permissions;
	}
}
