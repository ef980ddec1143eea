/*
 * Answers a mic approval request as denied on the deny button and clears pendingMicDialog, in the
 * same way as MicApproveListener.
 */
package com.renmeno.android.lib.secureROM;

import android.view.View;

final class MicDenyListener implements android.view.View.OnClickListener{
	final SecurityReceiver receiver;
	
	MicDenyListener(SecurityReceiver securityReceiver){
		receiver = securityReceiver;
	}
	
	@Override
	public final void onClick(View view){
		receiver.security.apiHolder.getManager().userApprovedMic(false);
		receiver.security.pendingMicDialog = null;
	}
}
