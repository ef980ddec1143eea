package com.renmeno.android.lib;

import android.net.sip.SipRegistrationListener;

import com.renmeno.location.Logger;

final class SipRegistrationHandler implements SipRegistrationListener {
	final SipPhone manager;
	
	SipRegistrationHandler(SipPhone manager) {
		this.manager = manager;
	}

	@Override
	public final void onRegistering(String localProfileUri) {
		Logger.debug("sipManager.onRegistering " + localProfileUri);
	}

	@Override
	public final void onRegistrationDone(String localProfileUri, long expiryTime) {
		Logger.debug("sipManager.onRegistrationDone " + localProfileUri);
		
		// Only a successful registration reports true to the call listener; a failed registration
		// is just logged and leaves the state as it was.
		manager.callListener.onRegistrationChanged(true, null);
	}

	@Override
	public final void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
		Logger.debug("sipManager.onRegistrationFailed " + localProfileUri + " " + errorCode + " " + errorMessage);
	}
}
