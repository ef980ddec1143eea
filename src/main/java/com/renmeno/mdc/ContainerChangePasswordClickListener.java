/*
 * Checks that both password fields are filled, then shows the wait indicator and hands the pair to
 * a background thread that compares and submits them. The dialog, session and activity kept here
 * are read back by that thread and its error runnable.
 */
package com.renmeno.mdc;

import android.app.Activity;
import android.view.View;

import com.renmeno.sync.AppConfig;
import com.renmeno.contacts.ContainerFacade;
import com.renmeno.mdc.dialog.MessageDialog;

import de.greenrobot.event.EventBus;

// Validates both password fields and starts the container password change.
final class ContainerChangePasswordClickListener implements View.OnClickListener {
	final MessageDialog dialog;
	final ContainerFacade session;
	final Activity activity;
	
	ContainerChangePasswordClickListener(MessageDialog dialog, ContainerFacade session, Activity activity){
		this.dialog=dialog;
		this.session=session;
		this.activity=activity;
	}
	
	@Override
	public final void onClick(View v) {
		String password=this.dialog.firstPasswordInput.getText().toString();
		String confirmation=this.dialog.secondPasswordInput.getText().toString();
		// An empty first field stops here with an error on it; the second field is only checked
		// once the first has text.
		if (password == null || password.length() == 0) {
			this.dialog.firstPasswordInput.setError(AppConfig.getInstance().passwordRequiredMessage);
		} else if(confirmation == null || confirmation.length() == 0){
			this.dialog.secondPasswordInput.setError(AppConfig.getInstance().passwordRequiredMessage);
		} else {
			// The wait indicator is shown before the thread starts; the thread's result event or
			// its error runnable takes it down again.
			EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.SHOW_WAIT));
			new ContainerChangePasswordThread(this,"containerChangePassword", password,confirmation).start();
		}	
	}
}
