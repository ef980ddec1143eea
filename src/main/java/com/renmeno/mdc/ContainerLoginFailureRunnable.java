/*
 * Runs on the UI thread after a rejected login: marks the password field with the
 * incorrect-password message and hides the wait indicator so the user can retry.
 */
package com.renmeno.mdc;

import com.renmeno.sync.AppConfig;

import de.greenrobot.event.EventBus;

final class ContainerLoginFailureRunnable implements Runnable {
	final ContainerLoginThread loginThread;
	ContainerLoginFailureRunnable(ContainerLoginThread loginThread) {
		this.loginThread = loginThread;
	}

	@Override
	public final void run() {
		this.loginThread.listener.dialog.firstPasswordInput.setError(AppConfig.getInstance().passwordIncorrectMessage);
		EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.HIDE_WAIT));
	}
}
