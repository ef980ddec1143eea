// Stand-in for the Motorola enterprise device management SDK: a PPTP VPN configuration; the type
// tags name the VPN types in the EDM's result broadcast.
package com.motorola.app.admin;

public class PptpConfig extends VpnConfig {
	public static final String PPTP_TYPE_TAG = "PPTP";
	public static final String L2TP_IPSEC_PSK_TYPE_TAG = "L2TP_IPSEC_PSK";
}
