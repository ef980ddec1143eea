/*
 * Handles vpn.connectivity broadcasts for FileVpnController. If an err extra is present, it marks
 * the current profile inactive, clears it and reports the code. Otherwise it parses the
 * connection_state extra into a State and passes that to the listener.
 */
package com.renmeno.android.lib.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class VpnStateReceiver extends BroadcastReceiver {

   final FileVpnController controller;

   VpnStateReceiver(FileVpnController controller) {
      super();
      this.controller = controller;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      Bundle extras = intent.getExtras();
      if (extras.containsKey("err")) {
         if (this.controller.currentProfile != null) {
            this.controller.currentProfile.active = false;
            this.controller.currentProfile = null;
         }

         int errorCode = extras.getInt("err");
         if (this.controller.listener != null) {
            this.controller.listener.onError(errorCode);
         }
      } else {
         // The extra is turned into text, which must match the name of a State constant or valueOf
         // throws.
         String state = extras.get("connection_state").toString();
         if (this.controller.listener != null) {
            this.controller.listener.onConnectionStateChanged(State.valueOf(state));
         }
      }
   }
}
