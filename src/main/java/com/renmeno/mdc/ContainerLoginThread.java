/*
 * Calls the session login off the UI thread; success posts a reload event and dismisses the
 * dialog, while failure hands a runnable to the UI thread to flag the field.
 */
package com.renmeno.mdc;

import de.greenrobot.event.EventBus;

// Performs the container login on a background thread.
final class ContainerLoginThread extends Thread {
	final ContainerLoginClickListener listener;
	final String password;
	
	ContainerLoginThread(ContainerLoginClickListener listener, String name, String password) {
		super(name);
		this.listener = listener;
		this.password = password;
	}

	@Override
	public final void run() {
		boolean passed = this.listener.session.login(this.password);
		if (passed) {
			EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.RELOAD));
			this.listener.dialog.dialog.dismiss();
		} else {
			// The dialog stays open on failure so the same input can be corrected.
			this.listener.activity.runOnUiThread(new ContainerLoginFailureRunnable(this));
		}
	}
}
