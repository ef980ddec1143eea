package com.renmeno.android.lib;

import android.util.Base64;

import com.renmeno.clientAPI.ConnectionFactory;
import com.renmeno.clientAPI.Session;

/**
 * Implementation of the {@link ConnectionFactory} interface which provides a session to a port forward host
 */
public final class PortForwardFactory implements ConnectionFactory {
	/**
	 * Constructor
	 */
	public PortForwardFactory() {
	}

	@Override
	public final Session create(String host, int port, String user, String password) {
		// The password arrives Base64-encoded with no line breaks and is decoded using the
		// platform default charset.
		password = new String(Base64.decode(password, Base64.NO_WRAP));
		return new PortForwardSession(this, host, port, user, password.toCharArray());
	}
}
