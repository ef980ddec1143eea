// Stand-in for the LG gate helper's VPN profile description (see ICTGateService); type 0 = PPTP,
// 1 = L2TP.
package com.renmeno.gateservice;

public class CTGateVpnConfig {
	public String name, identifier, server, userName, password;
	public int type;
	public boolean encryptionEnabled;
}
