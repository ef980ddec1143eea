/*
 * Receives bind callbacks for the SAFE service and writes the result into the owning
 * SafeServiceConnector's service and connected fields, then wakes any thread blocked in
 * getService.
 */
package com.renmeno.android.lib.SAFE;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.renmeno.location.Logger;
import com.renmeno.safeservice.SafeServiceStub;

final class SafeServiceConnection implements ServiceConnection {

   final SafeServiceConnector owner;

   SafeServiceConnection(SafeServiceConnector owner) {
      this.owner = owner;
   }

   @Override
   public void onServiceConnected(ComponentName className, IBinder service) {
      owner.service = SafeServiceStub.asInterface(service);
      owner.connected = true;
      Logger.info("Connected to SAFE service");
      // The fields are set before notifyAll, so a woken getService caller sees the new state;
      // notifyAll requires holding the owner's monitor.
      synchronized (owner) {
         owner.notifyAll();
      }
   }

   @Override
   public void onServiceDisconnected(ComponentName className) {
      // Waiters are also woken on disconnect and then receive a null service.
      owner.service = null;
      owner.connected = false;
      Logger.warning("CT Service Disconnected");
      synchronized (owner) {
         owner.notifyAll();
      }
   }
}
