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
		int action = 20005;
		if (this.visible) {
			action = 20004;
		}
		EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(action));
	}
}
