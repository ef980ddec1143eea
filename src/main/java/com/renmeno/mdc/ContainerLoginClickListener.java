/*
 * Reads the password from the dialog and, if it is non-empty, shows the wait indicator and starts
 * a background login. The dialog, session and activity are kept for that thread and its failure
 * runnable.
 */
package com.renmeno.mdc;

import android.app.Activity;
import android.view.View;

import com.renmeno.sync.AppConfig;
import com.renmeno.contacts.ContainerFacade;
import com.renmeno.mdc.dialog.MessageDialog;

import de.greenrobot.event.EventBus;

final class ContainerLoginClickListener implements View.OnClickListener {
	final MessageDialog dialog;
	final ContainerFacade session;
	final Activity activity;
	ContainerLoginClickListener(MessageDialog dialog, ContainerFacade session, Activity activity) {
		this.dialog = dialog;
		this.session = session;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		String password = dialog.firstPasswordInput.getText().toString();
		// An empty field only gets an inline error; nothing is posted and no thread starts.
		if (password == null || password.length() == 0) {
			dialog.firstPasswordInput.setError(AppConfig.getInstance().passwordRequiredMessage);
		} else {
			EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.SHOW_WAIT));
			new ContainerLoginThread(this,"containerLogin", password).start();
		}
	}
}
