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
			owner.install(app);
		} catch (Exception e) {
			Logger.warning("InstallTask " + app.id, e);
		}
	}
}
