package com.renmeno.android.lib.Sony;

/**
 * Silent app install and removal through Sony's enterprise device management, where the device
 * has it. No implementation ships: the app creates none, so this route stays unused.
 */
public interface SonyEdmClient {

	boolean isActive();

	boolean installApplication(String apkPath);

	boolean uninstallApplication(String packageName);
}
