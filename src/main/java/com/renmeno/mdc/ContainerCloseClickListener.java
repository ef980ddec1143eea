/*
 * Locks the container through the activity, then broadcasts a close-all event on the default event
 * bus so every container page listening for it can close.
 */
package com.renmeno.mdc;

import android.view.View;

import de.greenrobot.event.EventBus;

final class ContainerCloseClickListener implements View.OnClickListener {
	final SecureContainerActivity activity;

	ContainerCloseClickListener(SecureContainerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// sign-off: the container session ends before the pages close
		activity.getContainer().lock();
		EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.CLOSE_ALL));
	}
}
