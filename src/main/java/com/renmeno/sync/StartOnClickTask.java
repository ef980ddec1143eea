package com.renmeno.sync;

import com.renmeno.location.Logger;

/**
 * A recommended app as the catalogue lists it: starts the app when it is installed, otherwise
 * installs it. Enabled while the app is installed.
 */
final class StartOnClickTask extends PendingAction {
	final SWPolicy owner;
	private StoredApp app;

	StartOnClickTask(SWPolicy policy, String name, StoredApp app) {
		owner = policy;
		this.app = app;
		setName(name);
		setTitle(app.customCategory != null ? app.customCategory : SWPolicy.getCategoryName(app.categoryId));
		setEnabled(app.onDevice);
	}

	@Override
	public final void execute() {
		try {
			if (app.onDevice) {
				owner.m_appProvider.startApp(app);
			} else {
				owner.install(app);
			}
		} catch (Exception e) {
			Logger.warning("StartOnClickTask " + app.id, e);
		}
	}
}
