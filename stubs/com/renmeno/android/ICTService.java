// Stand-in for the binder interface of the remote-control helper app (package
// com.renmeno.remotecontrolservice), a privileged device helper: the calls CTService makes on it.
package com.renmeno.android;

import android.os.IInterface;
import android.os.RemoteException;

public interface ICTService extends IInterface {

	int getVersion() throws RemoteException;

	void activate() throws RemoteException;

	void registerPackage(String packageName) throws RemoteException;

	/** Runs a shell command with the helper's rights; its output lines. */
	String[] runCommand(String command) throws RemoteException;

	/** settingsClass is "android.provider.Settings$Secure", "$System" or "$Global". */
	boolean putSetting(String settingsClass, String name, String value) throws RemoteException;

	boolean installPackage(String apkPath) throws RemoteException;

	boolean uninstallPackage(String packageName) throws RemoteException;

	void forceStop(String packageName) throws RemoteException;

	boolean clearUserData(String packageName) throws RemoteException;
}
