/*
 * Adds an Exchange ActiveSync email account through the Motorola extension manager, prompting for
 * credentials until the device reports success. The constructor registers this receiver for the
 * error-status broadcast. addEmailAccount waits on this object's monitor after each attempt, while
 * onReceive records the error code, deletes any VPN named in the broadcast and notifies. A nonzero
 * code repeats the prompt with its error line shown.
 */
package com.renmeno.android.lib;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.renmeno.error.ApiException;
import com.renmeno.location.Credentials;
import com.renmeno.location.Logger;
import com.motorola.app.admin.EasConfig;
import com.motorola.app.admin.L2tpIpsecPskConfig;
import com.motorola.app.admin.PptpConfig;
import com.motorola.app.admin.VpnConfig;

import java.util.UUID;

@SuppressWarnings("rawtypes")
public class MDMotorolaEDM extends MotorolaEDM {
	private Credentials credentials;
	private int errorCode;

	ProgressDialog pd;

	public MDMotorolaEDM(Context context, ComponentName adminComponent) {
		super(context, adminComponent);
		IntentFilter filter = new IntentFilter("mot.app.admin.edm.ERROR_STATUS");
		this.context.registerReceiver(this, filter);
	}
	

	public final Credentials addEmailAccount(Credentials credentials) throws ApiException {
		if (this.devicePolicyManager.isAdminActive(this.adminComponent)) {
			// One configuration id is reused across retries and returned as credentials.id.
			UUID configId = UUID.randomUUID();
			this.errorCode = 0;
			this.credentials = credentials;
			do {
				// The first prompt shows no error. After a failed attempt, errorCode is nonzero
				// and the error line appears.
				this.credentials = new MDGetCredentials().requestCredentials(this.context, this.credentials, this.errorCode != 0);
				this.showProgress();
				EasConfig config = new EasConfig();
				config.setConfigurationId(configId);
				config.setEmailAddress(this.credentials.emailAddress);
				config.setHostServer(this.credentials.serverHost);
				// With no username, the email address is used.
				config.setUserName((this.credentials.userName != null) ? this.credentials.userName : this.credentials.emailAddress);
				config.setPassword(this.credentials.password);
				config.setIsSsl(this.credentials.useSsl);
				// wait for the error status broadcast; the call is made holding the monitor, so the
				// broadcast cannot arrive before the wait
				synchronized (this) {
					this.extManager.addEmailAccount(config, this.devicePolicyManager);
					try {
						this.wait();
					}
					catch (InterruptedException ex) {
					}
				}
				this.dismissProgress();
			}while(this.errorCode != 0);
			this.credentials.id = configId.toString();
			return this.credentials;
		}
		// Thrown when this app is not an active device admin.
		throw new ApiException("device manager not registered");
	}
	
	private synchronized void showProgress() {
		(new CredentialRequestThread(this)).start();
	}

	/**
	 * Clears pd under the same monitor that showProgress uses.
	 */
	private synchronized void dismissProgress() {
		if (pd != null) {
			this.pd.dismiss();
		}
		pd = null;
	}

	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("mot.app.admin.edm.ERROR_STATUS")) {
			Bundle bundle = intent.getBundleExtra("EXTRA_ARGS");
			if (bundle != null) {
				VpnConfig vpn = null;
				String vpnType = bundle.getString("VPN_TYPE");
				if (PptpConfig.PPTP_TYPE_TAG.equals(vpnType)) {
					vpn = new PptpConfig();
				} else if (PptpConfig.L2TP_IPSEC_PSK_TYPE_TAG.equals(vpnType)) {
					vpn = new L2tpIpsecPskConfig();
				}
				if (vpn != null) {
					vpn.setId(bundle.getString("VPN_ID"));
					this.extManager.deleteVpn(vpn, this.devicePolicyManager);
				}
			}
			// A missing extra reads as 0, which addEmailAccount treats as success.
			this.errorCode = intent.getIntExtra("error_code", 0);
			Logger.fatal("error code " + this.errorCode);
			synchronized (this) {
				// Wakes addEmailAccount's wait on this same monitor.
				this.notify();
			}
		}
	}
}
