package com.renmeno.mdc;

import android.view.View;

import de.greenrobot.event.EventBus;

/** Cancel of the change-password dialog: closes the container pages, as the password dialog's cancel does. */
final class ChangePasswordCancelClickListener implements View.OnClickListener {
	@Override
	public final void onClick(View v) {
		EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.CLOSE_ALL));
	}
}
