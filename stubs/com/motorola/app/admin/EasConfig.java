// Stand-in for the Motorola enterprise device management SDK (com.motorola.app.admin, on Motorola
// devices only): an Exchange account configuration.
package com.motorola.app.admin;

import java.util.UUID;

public class EasConfig {
	UUID configurationId;
	String emailAddress, hostServer, userName, password;
	boolean ssl;

	public void setConfigurationId(UUID id) {
		configurationId = id;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setHostServer(String hostServer) {
		this.hostServer = hostServer;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setIsSsl(boolean ssl) {
		this.ssl = ssl;
	}
}
