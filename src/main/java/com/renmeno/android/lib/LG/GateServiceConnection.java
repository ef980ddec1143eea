/*
 * Receives the bind callbacks for a GateServiceConnector. On connect it stores the remote
 * interface and sets connected, and on disconnect it clears both. In either case it notifies
 * threads blocked in the connector's getGateService.
 */
package com.renmeno.android.lib.LG;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.renmeno.gateservice.GateServiceStub;
import com.renmeno.location.Logger;

final class GateServiceConnection implements ServiceConnection
{
	final GateServiceConnector owner;

   GateServiceConnection(GateServiceConnector connector)
   {
       owner = connector;
   }

   @Override
	public final void onServiceConnected(ComponentName name, IBinder service)
   {
       owner.gateService = GateServiceStub.asInterface(service);
       owner.connected = true;
       Logger.info("Connected to Gate service");
       // wake up callers waiting in getGateService()
       synchronized (owner)
       {
       	owner.notifyAll();
       }
   }

   @Override
	public final void onServiceDisconnected(ComponentName name)
   {
       owner.gateService = null;
       owner.connected = false;
       Logger.warning("CT Gate Service Disconnected");
       // Disconnect also wakes waiters, so getGateService returns null instead of staying blocked.
       // The fields are written first, and notifyAll is called only while holding the owner's
       // monitor, as Java requires.
       synchronized (owner)
       {
       	owner.notifyAll();	
       }
   }
}
