package com.renmeno.location;

/**
 * An application as the client and the server describe it. type "S" marks a system app.
 */
public class AppInfo {
	private static final int CONTACTS = 1, CALENDAR = 2, SMS = 4, CAMERA = 8, GALLERY = 16,
			OWN_APP = 32, DRAW_ACTIVITY = 64, HOME_SCREEN = 128;

	public String id, name, label, packageName, packageId, activityName, version, installedVersion,
			installedPackage, type, flags, attr, signatureHash, appId, fingerprint;
	public int pid, cpuUsage, memoryUsage;
	public boolean foreground;
	public Long firstInstallTime, lastUpdateTime;
	private int marks;

	public AppInfo() {
	}

	public AppInfo(AppInfo src) {
		id = src.id;
		name = src.name;
		label = src.label;
		packageName = src.packageName;
		packageId = src.packageId;
		activityName = src.activityName;
		version = src.version;
		installedVersion = src.installedVersion;
		installedPackage = src.installedPackage;
		type = src.type;
		flags = src.flags;
		attr = src.attr;
		signatureHash = src.signatureHash;
		appId = src.appId;
		fingerprint = src.fingerprint;
		pid = src.pid;
		cpuUsage = src.cpuUsage;
		memoryUsage = src.memoryUsage;
		foreground = src.foreground;
		firstInstallTime = src.firstInstallTime;
		lastUpdateTime = src.lastUpdateTime;
		marks = src.marks;
	}

	public boolean isSystemApp() {
		return "S".equals(type);
	}

	/** This client's own app: never enforced against. */
	public boolean isExcluded() {
		return (marks & OWN_APP) != 0;
	}

	/** This client's home screen or draw activity. */
	public boolean isVerified() {
		return (marks & (HOME_SCREEN | DRAW_ACTIVITY)) != 0;
	}

	/** Never uninstalled or wiped: this client's own app or a system app. */
	public boolean isProtected() {
		return isExcluded() || isSystemApp();
	}

	/** True when the installed package was read from the device. */
	public boolean isInstalled() {
		return installedVersion != null;
	}

	/** Nothing in the client marks an app to be launched with a pin. */
	public boolean requiresPin() {
		return false;
	}

	public void markContactsAccess() {
		marks |= CONTACTS;
	}

	public void markCalendarAccess() {
		marks |= CALENDAR;
	}

	public void markSmsAccess() {
		marks |= SMS;
	}

	public void markCameraAccess() {
		marks |= CAMERA;
	}

	public void markGalleryAccess() {
		marks |= GALLERY;
	}

	public void markOwnApp() {
		marks |= OWN_APP;
	}

	public void markDrawActivity() {
		marks |= DRAW_ACTIVITY;
	}

	public void markHomeScreen() {
		marks |= HOME_SCREEN;
	}

	@Override
	public String toString() {
		return "    id " + id + "\r\n    name " + name + "\r\n    version " + version + "\r\n";
	}
}
