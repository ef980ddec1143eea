/*
 * Turns a choice in a file dialog into a show-file event for the list position it was built with;
 * the flag sent is true only when the first option (which == 0) was picked.
 */
package com.renmeno.mdc;

import android.content.DialogInterface;

import de.greenrobot.event.EventBus;

final class ContainerDialogClickListener implements DialogInterface.OnClickListener {
	final SecureContainerActivity activity;
	final int index;
	ContainerDialogClickListener(SecureContainerActivity activity, int index) {
		this.activity = activity;
		this.index = index;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.SHOW_FILE, index, which == 0));
	}
}
