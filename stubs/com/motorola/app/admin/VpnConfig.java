// Stand-in for the Motorola enterprise device management SDK: a VPN configuration.
package com.motorola.app.admin;

public class VpnConfig {
	String id;

	public void setId(String id) {
		this.id = id;
	}
}
