package com.renmeno.android.lib.vpn;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.net.vpn.IVpnService;
import android.os.IBinder;

import com.renmeno.location.Logger;

/**
 * Asks the bound VPN service to connect the profile, then unbinds. A refused connect clears the
 * current profile and reports error 1000, as a failed bind does.
 */
final class VpnConnectConnection implements ServiceConnection {

   final FileVpnController controller;
   final AVpnProfile profile;
   final String password;
   final String username;

   VpnConnectConnection(FileVpnController controller, AVpnProfile profile, String password, String username) {
      this.controller = controller;
      this.profile = profile;
      this.password = password;
      this.username = username;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder service) {
      boolean connecting = false;
      try {
         connecting = IVpnService.Stub.asInterface(service).connect(profile, username, password);
      } catch (Exception e) {
         Logger.warning("VpnConnectConnection.connect", e);
      }
      if (!connecting) {
         profile.active = false;
         controller.currentProfile = null;
         if (controller.listener != null) {
            controller.listener.onError(1000);
         }
      }
      controller.context.unbindService(this);
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
   }
}
