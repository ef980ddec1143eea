package com.renmeno.android.lib;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renmeno.android.lib.common.XmlDocumentParser;
import com.renmeno.clientAPI.PasswordPolicy;
import com.renmeno.clientAPI.PasswordPolicyStore;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.location.XmlWriter;
import com.renmeno.sync.AppConfig;

/**
 * The password policy and the other device-admin powers (camera, lock, wipe) over
 * DevicePolicyManager. A policy saved while the admin is not active is shown to the user (main
 * screen, type 4), whose OK comes back as load(); a cancelled or removed admin (broadcast with
 * type 10000) shows it again. The policy is kept in the store, so that it is applied once the
 * admin is activated, also after a restart.
 */
public class APasswordPolicy extends BroadcastReceiver implements PasswordPolicyStore {
	private static final String POLICY_STORAGE = "PASSWORD_POLICY_STORAGE";
	private final Context context;
	private final DevicePolicyManager dpm;
	private final ComponentName admin;
	private final AdminRemovalHandler store;
	private PasswordPolicy policy = new PasswordPolicy();

	public APasswordPolicy(Context context, ComponentName admin) {
		this.context = context;
		this.admin = admin;
		dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		store = new AdminRemovalHandler(context);
		try {
			XmlDocumentParser parser = new XmlDocumentParser();
			String kept = store.getString(POLICY_STORAGE);
			if (kept != null) policy.parseXml(parser.parseString(kept), parser);
		} catch (ApiException e) {
			Logger.warning("password policy", e);
		}
		context.registerReceiver(this, new IntentFilter(APasswordPolicy.class.getName()));
	}

	@Override
	public void onReceive(Context c, Intent intent) {
		if (intent.getIntExtra("type", 0) == 10000 && !policy.equals(new PasswordPolicy())) {
			showPolicy();
		}
	}

	private void showPolicy() {
		context.startActivity(new Intent().setClassName(context, "com.renmeno.mdc.MDActivity")
				.putExtra("type", 4).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private boolean isActive() {
		return dpm.isAdminActive(admin);
	}

	@Override
	public int getMinLength() {
		return isActive() ? dpm.getPasswordMinimumLength(admin) : 0;
	}

	@Override
	public boolean isComplex() {
		return isActive() && dpm.getPasswordQuality(admin) >= DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
	}

	@Override
	public boolean isEncrypted() {
		return dpm.getStorageEncryptionStatus() >= DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE;
	}

	/** The policy in force on the device. */
	@Override
	public PasswordPolicy getPolicy() throws ApiException {
		if (!isActive()) throw new ApiException("device admin not active");
		PasswordPolicy p = new PasswordPolicy();
		p.minLength = dpm.getPasswordMinimumLength(admin);
		p.historyLength = dpm.getPasswordHistoryLength(admin);
		p.expiration = dpm.getPasswordExpirationTimeout(admin);
		p.complex = isComplex();
		p.maxAttempts = dpm.getMaximumFailedPasswordsForWipe(admin);
		p.lockTime = dpm.getMaximumTimeToLock(admin);
		p.encryption = dpm.getStorageEncryption(admin);
		return p;
	}

	/** Asks for the device admin, or applies the policy and asks for a new password if needed. */
	@Override
	public void load() throws ApiException {
		if (!isActive()) {
			context.startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
					.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
					.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, AppConfig.getInstance().deviceAdminExplanation)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			apply();
			enforcePasswordChange(false);
		}
	}

	@Override
	public void save(PasswordPolicy p) throws ApiException {
		policy = p;
		keep();
		if (isActive()) {
			apply();
			enforcePasswordChange(false);
		} else if (!policy.equals(new PasswordPolicy())) {
			showPolicy();
		}
	}

	@Override
	public void reset() throws ApiException {
		policy = new PasswordPolicy();
		keep();
		if (isActive()) apply();
	}

	private void keep() {
		XmlWriter w = new XmlWriter().startElement("policy");
		policy.writeXml(w);
		store.put(POLICY_STORAGE, w.endElement("policy").toString());
	}

	private void apply() throws ApiException {
		try {
			dpm.setPasswordQuality(admin, policy.complex ? DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
					: policy.minLength > 0 ? DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
							: DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
			dpm.setPasswordMinimumLength(admin, policy.minLength);
			dpm.setPasswordHistoryLength(admin, policy.historyLength);
			dpm.setPasswordExpirationTimeout(admin, policy.expiration);
			dpm.setMaximumFailedPasswordsForWipe(admin, policy.maxAttempts);
			dpm.setMaximumTimeToLock(admin, policy.lockTime);
			dpm.setStorageEncryption(admin, policy.encryption);
		} catch (RuntimeException e) {
			throw new ApiException(e);
		}
	}

	/** Sets the device password to the given one; false when the device refuses it. */
	@Override
	public boolean matches(String password) throws ApiException {
		try {
			return dpm.resetPassword(password, 0);
		} catch (RuntimeException e) {
			throw new ApiException(e);
		}
	}

	/** Asks the user for a new password when forced or when the current one falls short. */
	public void enforcePasswordChange(boolean force) {
		if (isActive() && (force || !dpm.isActivePasswordSufficient())) {
			context.startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	public void setCameraDisabled(boolean disabled) throws ApiException {
		try {
			dpm.setCameraDisabled(admin, disabled);
		} catch (RuntimeException e) {
			throw new ApiException(e);
		}
	}

	public void lockDevice() throws ApiException {
		try {
			dpm.lockNow();
		} catch (RuntimeException e) {
			throw new ApiException(e);
		}
	}

	/** Sets the password, then locks. */
	public void lockDevice(String password) throws ApiException {
		if (!matches(password)) throw new ApiException("set password failed");
		lockDevice();
	}

	public void wipeDevice() throws ApiException {
		try {
			dpm.wipeData(0);
		} catch (RuntimeException e) {
			throw new ApiException(e);
		}
	}
}
