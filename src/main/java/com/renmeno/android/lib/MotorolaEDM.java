package com.renmeno.android.lib;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;

import com.motorola.app.admin.ExtDevicePolicyManager;
import com.renmeno.error.ApiException;
import com.renmeno.location.Credentials;

import java.util.UUID;

/**
 * The Motorola enterprise device management: e-mail accounts, VPN configurations and SD-card wipe
 * through the vendor's manager, for an active device administrator.
 */
public abstract class MotorolaEDM extends BroadcastReceiver {
	protected Context context;
	protected ComponentName adminComponent;
	protected DevicePolicyManager devicePolicyManager;
	protected ExtDevicePolicyManager extManager;

	public MotorolaEDM(Context context, ComponentName adminComponent) {
		this.context = context;
		this.adminComponent = adminComponent;
		this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		this.extManager = new ExtDevicePolicyManager(context);
	}

	/**
	 * @return	true while this app is an active device administrator
	 */
	public boolean isReady() {
		return devicePolicyManager.isAdminActive(adminComponent);
	}

	public void wipeSdCard() throws ApiException {
		extManager.wipeSdCard(devicePolicyManager);
	}

	public abstract Credentials addEmailAccount(Credentials credentials) throws ApiException;

	/**
	 * Removes the account added under the configuration id that addEmailAccount put in credentials.id.
	 */
	public void removeEmailAccount(Credentials credentials) {
		extManager.deleteEmailAccount(UUID.fromString(credentials.id), devicePolicyManager);
	}
}
