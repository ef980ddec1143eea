// Stand-in for the binder interface of the Samsung "safe" helper app (com.renmeno.safeservice),
// which applies Samsung enterprise policies for this app: the calls the SAFE classes make on it.
package com.renmeno.safeservice;

import android.os.IInterface;
import android.os.RemoteException;

public interface SafeService extends IInterface {
	void registerAdmin(String appName) throws RemoteException;
	boolean installApplication(String apkPath, boolean onSdCard) throws RemoteException;
	boolean uninstallApplication(String packageName) throws RemoteException;
	boolean setDiskEncryption(boolean encrypt) throws RemoteException;
	void encryptDisk() throws RemoteException;
	void wipeSdCard() throws RemoteException;
	void wipeDevice() throws RemoteException;
	void setWifi(boolean allowed) throws RemoteException;
	void setCamera(boolean allowed) throws RemoteException;
	void setBluetooth(boolean allowed) throws RemoteException;
	void setFactoryReset(boolean allowed) throws RemoteException;
	void setSdCard(boolean allowed) throws RemoteException;
	void setSettings(boolean allowed) throws RemoteException;
	void setNonMarketApps(boolean allowed) throws RemoteException;
	void setGooglePlay(boolean allowed) throws RemoteException;
	void setTethering(boolean allowed) throws RemoteException;
	void setCellularData(boolean allowed) throws RemoteException;
	void setUsbDebug(boolean allowed) throws RemoteException;
	void setUsbMassStorage(boolean allowed) throws RemoteException;
	void setUsbMediaAccess(boolean allowed) throws RemoteException;
	void setLocation(boolean allowed) throws RemoteException;
	void setWebBrowser(boolean allowed) throws RemoteException;
	void setYoutube(boolean allowed) throws RemoteException;
	boolean getLocation() throws RemoteException;
	void setEmailForward(String account, boolean allowed) throws RemoteException;
	CTSafeEmailConfig[] getEmailAccounts() throws RemoteException;
	long addEmailAccount(CTSafeEmailConfig config) throws RemoteException;
	void deleteEmailAccount(long id) throws RemoteException;
	/** The new profile's title, or null on failure. */
	String addVpnProfile(String host, String user, String displayName, String s1, String s2, String s3,
			boolean b, String s4, String s5) throws RemoteException;
	String addBasicVpnProfile(String host, String user, boolean secure, String s1, String s2) throws RemoteException;
	void deleteVpnProfile(String title) throws RemoteException;
}
