/*
 * Handles the USB dialog's allow button. When a password is set, the typed text must match it
 * exactly; otherwise an error is shown and the dialog stays open. On success it reports approval
 * to the manager, clears pendingUsbDialog and closes the dialog.
 */
package com.renmeno.android.lib.secureROM;

import android.view.View;

import com.renmeno.mdc.dialog.MessageDialog;
import com.renmeno.sync.AppConfig;

final class UsbApproveListener implements android.view.View.OnClickListener{
	final ASecureRomSecurity security;
	final String password;
	final MessageDialog dialog;
	
	UsbApproveListener(ASecureRomSecurity security, String password, MessageDialog messageDialog){
		this.security = security;
		this.password = password;
		dialog = messageDialog;
	}
	
	@Override
	public final void onClick(View view){
		if(password != null){
			String entered = dialog.firstPasswordInput.getText().toString();
			
			// An empty field gets the password-required error and a different text gets the
			// wrong-password error; both return before any approval is sent.
			if((entered == null || entered.length() == 0)){
				dialog.firstPasswordInput.setError(AppConfig.getInstance().passwordRequiredError);
				return;
			}
			
			if(!entered.equals(password)){
				dialog.firstPasswordInput.setError(AppConfig.getInstance().wrongPasswordError);
				return;
			}
		}
		
		security.apiHolder.getManager().userApprovedUsbConnection(true);
		security.pendingUsbDialog = null;
		dialog.dialog.dismiss();
	}
}
