package com.renmeno.sync;

import com.renmeno.location.Logger;

/**
 * A required (whitelist) app not yet installed: execute installs it.
 */
final class InstallTask extends PendingAction {
	final SWPolicy owner;
	private StoredApp app;

	InstallTask(SWPolicy policy, String name, StoredApp app) {
		owner = policy;
		this.app = app;
		setName(name);
		setEnabled(true);
	}

	@Override
	public final void execute() {
		try {
			if (app.marketApp) {
				owner.m_swManager.sendMessage(app, app.urls, null);
			} else {
				owner.m_swManager.sendMessageWithMeta(app, app.urls, null, null, owner.getTempApkPath(app));
			}
		} catch (Exception e) {
			Logger.warning("InstallTask " + app.id, e);
		}
	}
}
