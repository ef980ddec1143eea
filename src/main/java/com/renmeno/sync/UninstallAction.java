/*
 * Pending action that uninstalls one stored app through the policy's software manager when
 * executed. A failed uninstall only logs a warning and is not rethrown.
 */
package com.renmeno.sync;

import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;

final class UninstallAction extends PendingAction {
	final SWPolicy owner;
    private StoredApp app;

    public UninstallAction(SWPolicy policy, String name, StoredApp app) {
        owner = policy;
        setName(name);
        this.app = app;
    }

    @Override
    public final void execute() {
        try {
            owner.m_swManager.uninstall(app, null);
        } catch (ApiException e) {
			Logger.warning("m_swManager.unInstall", e);
		}
    }
}
