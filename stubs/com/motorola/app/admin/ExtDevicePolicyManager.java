// Stand-in for the Motorola enterprise device management SDK's manager (a device service): adds and
// removes Exchange accounts through the AccountManager, answering each addition with the
// "mot.app.admin.edm.ERROR_STATUS" broadcast ("error_code" 0 when added), and wipes the external
// storage. It adds no VPN configurations, so it has none to delete.
package com.motorola.app.admin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ExtDevicePolicyManager {
	private final Context context;
	private final Map<UUID, Account> accounts = new HashMap<>();

	public ExtDevicePolicyManager(Context context) {
		this.context = context;
	}

	public void addEmailAccount(EasConfig config, DevicePolicyManager dpm) {
		int error = 1;
		if (config.emailAddress != null && config.hostServer != null && config.password != null) {
			Account account = new Account(config.emailAddress, "com.android.exchange");
			if (AccountManager.get(context).addAccountExplicitly(account, config.password, null)) {
				accounts.put(config.configurationId, account);
				error = 0;
			} else {
				error = 2;
			}
		}
		context.sendBroadcast(new Intent("mot.app.admin.edm.ERROR_STATUS").putExtra("error_code", error));
	}

	public void deleteEmailAccount(UUID configurationId, DevicePolicyManager dpm) {
		Account account = accounts.remove(configurationId);
		if (account != null)
			AccountManager.get(context).removeAccountExplicitly(account);
	}

	public void deleteVpn(VpnConfig vpn, DevicePolicyManager dpm) {
	}

	public void wipeSdCard(DevicePolicyManager dpm) {
		delete(Environment.getExternalStorageDirectory(), false);
	}

	private static void delete(File dir, boolean self) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				delete(f, true);
		if (self)
			dir.delete();
	}
}
