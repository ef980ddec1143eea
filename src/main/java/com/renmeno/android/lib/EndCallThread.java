/*
 * Reports a finished call to the owner's call listener on its own thread, passing the stored start
 * time, then resets the start time to 0 and clears the remote party.
 */
package com.renmeno.android.lib;

import com.renmeno.location.Logger;

final class EndCallThread extends Thread {
	final ASipBase owner;
	final int reason;
	
	EndCallThread(ASipBase owner, int reason) {
		this.owner = owner;
		this.reason = reason;
	}
	
	@Override
	public final void run() {
		// A listener failure is logged and does not stop the reset that follows.
		try {
			owner.callListener.onCallEnded(reason, owner.callStartTime);
		}  catch (Exception e) {
			Logger.warning("ASipBase.endCall", e);
		}
		
		owner.callStartTime = 0;
		owner.setRemoteDei(null);
	}
}
