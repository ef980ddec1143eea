/*
 * Receives VPN outcomes from the controller: onError gets a numeric code and
 * onConnectionStateChanged gets the parsed State.
 */
package com.renmeno.android.lib.vpn;

public interface VpnControllerListener {
   void onError(int result);

   void onConnectionStateChanged(State connectionState);
}
