package com.renmeno.android.lib.vpn;

/**
 * Connection states of a VPN profile, as the VPN service reports them by name in "connection_state".
 */
public enum State {
   CONNECTING, DISCONNECTING, CANCELLED, CONNECTED, IDLE, UNUSABLE, UNKNOWN
}
