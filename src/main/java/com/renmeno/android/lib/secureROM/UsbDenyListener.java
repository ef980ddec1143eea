/*
 * Handles the USB dialog's deny button: reports refusal to the manager without asking for a
 * password, clears pendingUsbDialog and dismisses the dialog.
 */
package com.renmeno.android.lib.secureROM;

import android.view.View;

import com.renmeno.mdc.dialog.MessageDialog;

final class UsbDenyListener implements android.view.View.OnClickListener{
	final ASecureRomSecurity security;
	final MessageDialog dialog;
	
	UsbDenyListener(ASecureRomSecurity security, MessageDialog messageDialog){
		this.security = security;
		dialog = messageDialog;
	}
	
	@Override
	public final void onClick(View view){
		security.apiHolder.getManager().userApprovedUsbConnection(false);
		security.pendingUsbDialog = null;
		dialog.dialog.dismiss();
	}
}
