/*
 * Answers a mic approval request as approved when the dialog's allow button is clicked, then
 * clears pendingMicDialog so that a later cancel broadcast finds nothing to close.
 */
package com.renmeno.android.lib.secureROM;

import android.view.View;

final class MicApproveListener implements android.view.View.OnClickListener{
	final SecurityReceiver receiver;
	
	MicApproveListener(SecurityReceiver securityReceiver){
		receiver = securityReceiver;
	}
	
	@Override
	public final void onClick(View view){
		receiver.security.apiHolder.getManager().userApprovedMic(true);
		receiver.security.pendingMicDialog = null;
	}
}
