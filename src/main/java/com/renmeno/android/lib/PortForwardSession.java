package com.renmeno.android.lib;

import com.renmeno.clientAPI.Session;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.LocalPortForwarder;

import java.io.IOException;

/**
 * Implementation of {@link Session} interface which connects to the ports forward host
 */
final class PortForwardSession implements Session {
	final PortForwardFactory factory;
	Connection connection;
	boolean connected;
	private String host;
	private int port;
	private String user;
	private char[] password;
	private String keyPath;

	/**
	 * Constructor
	 * 
	 * @param factory The factory for this session
	 * @param host The SSH host to which connect
	 * @param port SSH host port
	 * @param user SSH user name
	 * @param password SSH port forward password
	 */
	public PortForwardSession(PortForwardFactory factory, String host, int port, String user, char[] password) {
		this.factory = factory;
		this.connected = false;
		this.host = host;
		this.port = port;
		// Dashes are removed, then everything from the first @ onward is dropped, so "a-b@host"
		// becomes "ab". A user without @ makes substring throw.
		user = user.replace("-", "");
		this.user = user.substring(0, user.indexOf("@"));
		this.password = password;
		this.keyPath = null;
	}

	@Override
	public final void start() {
		connected = false;
		connection.close();
	}

	@Override
	public final void send(Object forwarder) throws ApiException {
		// Only LocalPortForwarder objects are accepted; any other object raises ApiException naming its class.
		if (!(forwarder instanceof LocalPortForwarder)) throw new ApiException("closePortForward invalid object " + forwarder.getClass());
		try {
			((LocalPortForwarder) forwarder).close();
		} catch (IOException e) {
			Logger.warning("lpf.close", e);
			throw new ApiException(e);
		}
	}
}
