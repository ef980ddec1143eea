/*
 * Runs on the UI thread after a failed password change: puts the message on the confirmation field
 * and hides the wait indicator, leaving the dialog open for another try.
 */
package com.renmeno.mdc;

import de.greenrobot.event.EventBus;

final class ContainerChangePasswordErrorRunnable implements Runnable {
	final ContainerChangePasswordThread changeThread;
	final String message;
	ContainerChangePasswordErrorRunnable(ContainerChangePasswordThread changeThread, String message) {
		this.changeThread = changeThread;
		this.message = message;
	}

	@Override
	public final void run() {
		this.changeThread.listener.dialog.secondPasswordInput.setError(message);
		EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.HIDE_WAIT));
	}
}
