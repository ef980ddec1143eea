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
		
		// Only a successful registration sets the store to true; a failed registration is just
		// logged and leaves the store as it was.
		manager.valueStore.setValue(true, null);
	}

	@Override
	public final void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
		Logger.debug("sipManager.onRegistrationFailed " + localProfileUri + " " + errorCode + " " + errorMessage);
	}
}
