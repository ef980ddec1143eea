// Stand-in for the Motorola enterprise device management SDK: an L2TP/IPSec PSK VPN configuration.
package com.motorola.app.admin;

public class L2tpIpsecPskConfig extends VpnConfig {
}
