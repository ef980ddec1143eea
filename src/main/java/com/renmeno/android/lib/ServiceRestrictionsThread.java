package com.renmeno.android.lib;

import android.provider.Settings;

/**
 * Every checkIntervalMillis puts back the roaming, unknown-sources, ADB and mobile-data settings
 * that the policies fix, while any of them is set and the condition holds.
 */
final class ServiceRestrictionsThread extends Thread {
	private final ASecurity owner;

	ServiceRestrictionsThread(ASecurity owner) {
		this.owner = owner;
	}

	private boolean active() {
		return (owner.securityCondition == null || owner.conditionMet) && (owner.roamingPolicy != 1
				|| owner.unknownSourcesPolicy != 1 || !owner.adbPolicy || owner.dataPolicy != 1);
	}

	@Override
	public void run() {
		try {
			while (active()) {
				Thread.sleep(owner.checkIntervalMillis);
				if (owner.roamingPolicy != 1 && owner.isSettingEnabled(Settings.Secure.DATA_ROAMING,
						Settings.Global.DATA_ROAMING) != (owner.roamingPolicy == 2)) {
					owner.setRetries(owner.roamingPolicy);
				}
				if (owner.unknownSourcesPolicy != 1 && owner.isSettingEnabled("install_non_market_apps",
						"install_non_market_apps") != (owner.unknownSourcesPolicy == 2)) {
					owner.setPort(owner.unknownSourcesPolicy);
				}
				if (!owner.adbPolicy && owner.isSettingEnabled(Settings.Secure.ADB_ENABLED, Settings.Global.ADB_ENABLED)) {
					ASecurity.disableAdb();
				}
				if (owner.dataPolicy != 1) {
					owner.setBufferSize(owner.dataPolicy);
				}
			}
		} catch (Exception e) {
		}
		owner.stopMonitor();
	}
}
