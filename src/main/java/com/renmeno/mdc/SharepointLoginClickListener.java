/*
 * Saves the username and password typed in the dialog as the container's site credentials, then
 * dismisses the dialog and posts one container event describing what to do next. Unlike the
 * container login, the save runs on the click's own thread.
 */
package com.renmeno.mdc;

import android.view.View;

import com.renmeno.sync.AppConfig;
import com.renmeno.contacts.ContainerException;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.mdc.dialog.MessageDialog;

import de.greenrobot.event.EventBus;

final class SharepointLoginClickListener implements View.OnClickListener {
	final SecureContainerActivity activity;
	final MessageDialog dialog;
	
	SharepointLoginClickListener(SecureContainerActivity activity,
			MessageDialog messageDialog) {
		this.activity = activity;
		this.dialog = messageDialog;
	}

	@Override
	public final void onClick(View v) {
		String username = dialog.firstPasswordInput.getText().toString();
		String password = dialog.secondPasswordInput.getText().toString();
		// Nothing happens when either field is empty: no error is shown and the dialog stays open.
		if (username != null && username.length() != 0 && password != null && password.length() != 0) {
			boolean showMessage = false;
			String message = null;
			// Refresh is the default, kept when the save succeeds.
			int action = SecureContainerHelper.SecureContainerEvent.REFRESH_CONTAINER;
			try {
				this.activity.getContainer().saveCredentials(username, password);
			} catch (ApiException e) {
				Logger.info("secureContainer.setSharepointLogin", e);
				if (e instanceof ContainerException) {
					ContainerException ce = (ContainerException) e;
					// Code 0 asks for the container password; any other failure posts a confirm
					// dialog with the generic message.
					if (ce.getErrorCode() == 0) {
						action = SecureContainerHelper.SecureContainerEvent.PASSWORD_DIALOG;
					} else {
						message = AppConfig.getInstance().genericErrorMessage;
						showMessage = true;
						action = SecureContainerHelper.SecureContainerEvent.CONFIRM_DIALOG;
					}
				} else {
					message = AppConfig.getInstance().genericErrorMessage;
					showMessage = true;
					action = SecureContainerHelper.SecureContainerEvent.CONFIRM_DIALOG;
				}
			}
			// The dialog is dismissed on every outcome, before the event is posted.
			this.dialog.dialog.dismiss();
			EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(action, message, showMessage));
		}
	}
}
