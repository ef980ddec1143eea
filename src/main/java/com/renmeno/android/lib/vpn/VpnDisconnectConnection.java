package com.renmeno.android.lib.vpn;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.net.vpn.IVpnService;
import android.os.IBinder;

import com.renmeno.location.Logger;

/**
 * Asks the bound VPN service to disconnect, marks the profile inactive, then unbinds.
 */
final class VpnDisconnectConnection implements ServiceConnection {

   final FileVpnController controller;
   final AVpnProfile profile;

   VpnDisconnectConnection(FileVpnController controller, AVpnProfile profile) {
      this.controller = controller;
      this.profile = profile;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder service) {
      try {
         IVpnService.Stub.asInterface(service).disconnect();
      } catch (Exception e) {
         Logger.warning("VpnDisconnectConnection.disconnect", e);
      }
      profile.active = false;
      if (controller.currentProfile == profile) {
         controller.currentProfile = null;
      }
      controller.context.unbindService(this);
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
   }
}
