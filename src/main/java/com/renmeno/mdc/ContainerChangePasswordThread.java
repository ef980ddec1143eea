/*
 * Compares the new password with its confirmation off the UI thread and, if they match, asks the
 * session to change it. Outcomes that close the dialog post a container event with an action,
 * while field-level errors go back to the UI thread so the user can retry.
 */
package com.renmeno.mdc;

import com.renmeno.sync.AppConfig;
import com.renmeno.contacts.ContainerException;
import com.renmeno.error.ApiException;

import de.greenrobot.event.EventBus;

final class ContainerChangePasswordThread extends Thread {
	final ContainerChangePasswordClickListener listener;
	final String password;
	final String confirmation;
	ContainerChangePasswordThread(ContainerChangePasswordClickListener listener, String name, String password, String confirmation){
		super(name);
		this.listener=listener;
		this.password=password;
		this.confirmation=confirmation;
	}

	@Override
	public final void run() {
		boolean showError = false;
		String message = null;
		// -1 means no event is posted; then only message decides whether a field error is shown.
		int action = -1;
		try{
			if(this.password.equals(confirmation)){
				this.listener.session.changePassword(password);		
				action=SecureContainerHelper.SecureContainerEvent.RELOAD;
			}
			else {
					message=AppConfig.getInstance().passwordMismatchMessage;
			}
		}
		catch (ApiException e){
			if (e instanceof ContainerException) {
				int code = ((ContainerException) e).getErrorCode();
				// Code 0 posts the password dialog with no message; codes 8 and 12 give field
				// errors; any other code, or a non-container error, posts a confirm dialog with
				// the generic message.
				if (code == 0) {
					action = SecureContainerHelper.SecureContainerEvent.PASSWORD_DIALOG;
				} else if (code == 8) {
					message = AppConfig.getInstance().oldPasswordIncorrectMessage;
				} else if (code == 12) {
					message = AppConfig.getInstance().newPasswordInvalidMessage;
				} else {
					message = AppConfig.getInstance().genericErrorMessage;
					showError = true;
					action = SecureContainerHelper.SecureContainerEvent.CONFIRM_DIALOG;
				}
			} else {
				message = AppConfig.getInstance().genericErrorMessage;
				showError = true;
				action = SecureContainerHelper.SecureContainerEvent.CONFIRM_DIALOG;
			}
		}
		if(action!=-1){
			EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(action, message, showError));
			this.listener.dialog.dialog.dismiss();
		}else{
			if(message!=null){
				this.listener.activity.runOnUiThread(new ContainerChangePasswordErrorRunnable(this, message));
			}
		}
	}
}
