/*
 * Posts a navigation event chosen at construction: close-all when built with visible true, go-back
 * otherwise.
 */
package com.renmeno.mdc;

import android.view.View;

import de.greenrobot.event.EventBus;

final class ContainerToggleClickListener implements View.OnClickListener {
	final boolean visible;
	ContainerToggleClickListener(boolean visible){
		this.visible = visible;
	}
	
	@Override
	public final void onClick(View v) {
		// Defaults to going back and switches only for visible, so false gives GO_BACK.
		int action = SecureContainerHelper.SecureContainerEvent.GO_BACK;
		if (this.visible) {
			action = SecureContainerHelper.SecureContainerEvent.CLOSE_ALL;
		}
		EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(action));
	}
}
