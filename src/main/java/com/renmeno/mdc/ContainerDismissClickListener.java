/*
 * Posts the close-all container event on the default event bus, without touching the container
 * session.
 */
package com.renmeno.mdc;

import android.view.View;

import de.greenrobot.event.EventBus;

final class ContainerDismissClickListener implements View.OnClickListener {

	@Override
	public final void onClick(View v) {
		EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.CLOSE_ALL));
	}
}
