// Stand-in for the binder interface of the LG "gate" helper app (com.renmeno.gateservice), which
// applies LG MDM policies for this app: the calls the LG classes make on it.
package com.renmeno.gateservice;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface ICTGateService extends IInterface {
	void registerAdmin(String presharedKey) throws RemoteException;
	void forceSetPassword() throws RemoteException;
	void wipeSd() throws RemoteException;
	void wipe() throws RemoteException;
	boolean setAppAllowed(String app, boolean allowed) throws RemoteException;
	boolean isAppAllowed(String app) throws RemoteException;
	List<CTGateExchangeConfig> getExchangeAccounts() throws RemoteException;
	/** Answers with the broadcast com.lge.mdm.intent.action.EMAIL_EAS_CONFIG_ERROR (ERROR_CODE 0 = ok). */
	void addExchangeAccount(CTGateExchangeConfig config) throws RemoteException;
	void deleteExchangeAccount(String emailAddress) throws RemoteException;
	/** Answers with the broadcast com.lge.mdm.intent.action.VPN_CONFIGURATION_RESULT. */
	void addVpnProfile(CTGateVpnConfig config) throws RemoteException;
	void deleteVpnProfile(String name) throws RemoteException;
	void setWifi(boolean allowed) throws RemoteException;
	void setBluetooth(boolean allowed) throws RemoteException;
	void setFactoryReset(boolean allowed) throws RemoteException;
	void setSdcard(boolean allowed) throws RemoteException;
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
	void setRoaming(boolean allowed) throws RemoteException;
	void setAirplane(boolean allowed) throws RemoteException;
	boolean getLocation() throws RemoteException;
	boolean getAirplane() throws RemoteException;
}
