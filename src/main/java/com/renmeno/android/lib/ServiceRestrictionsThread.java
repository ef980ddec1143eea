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
		return (owner.securityCondition == null || owner.conditionMet) && (owner.roamingPolicy != ASecurity.BEHAVIOR_NOOP
				|| owner.unknownSourcesPolicy != ASecurity.BEHAVIOR_NOOP || !owner.adbPolicy || owner.dataPolicy != ASecurity.BEHAVIOR_NOOP);
	}

	@Override
	public void run() {
		try {
			while (active()) {
				Thread.sleep(owner.checkIntervalMillis);
				if (owner.roamingPolicy != ASecurity.BEHAVIOR_NOOP && owner.isSettingEnabled(Settings.Secure.DATA_ROAMING,
						Settings.Global.DATA_ROAMING) != (owner.roamingPolicy == ASecurity.BEHAVIOR_UNLOCK)) {
					owner.setRetries(owner.roamingPolicy);
				}
				if (owner.unknownSourcesPolicy != ASecurity.BEHAVIOR_NOOP && owner.isSettingEnabled("install_non_market_apps",
						"install_non_market_apps") != (owner.unknownSourcesPolicy == ASecurity.BEHAVIOR_UNLOCK)) {
					owner.setPort(owner.unknownSourcesPolicy);
				}
				if (!owner.adbPolicy && owner.isSettingEnabled(Settings.Secure.ADB_ENABLED, Settings.Global.ADB_ENABLED)) {
					ASecurity.disableAdb();
				}
				if (owner.dataPolicy != ASecurity.BEHAVIOR_NOOP) {
					owner.setBufferSize(owner.dataPolicy);
				}
			}
		} catch (Exception e) {
		}
		owner.stopMonitor();
	}
}
