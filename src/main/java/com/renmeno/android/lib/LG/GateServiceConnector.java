/*
 * Starts and binds the gate service in the constructor and hands out its remote interface,
 * blocking callers until GateServiceConnection reports the connection. gateService and connected
 * are package-visible so that callback can set them, and bound records whether binding succeeded.
 * The other methods each forward one remote call and wrap failures in ApiException.
 */
package com.renmeno.android.lib.LG;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.renmeno.android.lib.AppInstallManager;
import com.renmeno.android.lib.common.CTService;
import com.renmeno.error.ApiException;
import com.renmeno.gateservice.ICTGateService;
import com.renmeno.location.Logger;
import com.renmeno.mdc.MDService;

public final class GateServiceConnector
{
	ICTGateService gateService;
	boolean connected;
	private boolean bound;
	private Context context;
	private ServiceConnection connection;
	
	/**
	 * @param context Used to connect the GateService
	 */
	public GateServiceConnector(Context context)
	{
		this.context = context;
        connection = new GateServiceConnection(this);
        try
        {
            Intent intent = new Intent("com.renmeno.gateservice.ICTGateService").setPackage("com.renmeno.gateservice");
            // Binding is tried only when startService finds the component. Otherwise bound stays
            // false and getGateService never waits. Any exception is logged and leaves the
            // connector unbound.
            if (context.startService(intent) != null)
            	bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.fatal("connectCtService "+e.getMessage() + " "+e.toString());
        }
	}

	public final Context getContext() 
	{
		return context;
	}

	/**
	 * Waits for the service connection if it is not established yet; without a binding returns
	 * null at once.
	 */
	public final ICTGateService getGateService()
	{
		synchronized (this) 
		{
			// Waits once: notifyAll from either connection callback ends the wait, and the field
			// read afterwards may be null if the service disconnected. An interrupt is ignored and
			// also lets the method return.
			if (bound && !connected)
			{
				try
				{
					wait();
				} catch (InterruptedException e) {}
			}
		}
		return gateService;
	}
	
    public final void registerAdmin(String presharedKey)
    {
        try
        {
        	getGateService().registerAdmin(presharedKey);
            // A silent install through MDService runs only when CTService reports no connection.
            // Failures, including a null service, are only logged and never rethrown.
            if (!CTService.getInstance().isConnected())
            	MDService.silentInstall(context, new AppInstallManager(context, null, this, null, null));
        } catch (Exception e) {
            Logger.fatal("registerAdmin", e);
        }
    }

    public final void forceSetPassword() throws ApiException
    {
        try {
        	getGateService().forceSetPassword();
        } catch (Exception e) {
            Logger.warning("forceSetPassword", e);
            throw new ApiException(e);
        }
    }

    public final void wipeSdCard() throws ApiException
    {
        try {
        	getGateService().wipeSd();
        } catch (Exception e) {
            Logger.warning("wipeSD", e);
            throw new ApiException(e);
        }
    }

	public final boolean setAppAllowed(String appName) throws ApiException
    {
        try {
			// Always passes false as the second argument and returns the service's answer.
			return getGateService().setAppAllowed(appName, false);
        } catch (Exception e) {
            Logger.warning("wipeSD", e);
            throw new ApiException(e);
        }
    }

	public final boolean isAppAllowed(String appName) throws ApiException
	{
        try {
			return getGateService().isAppAllowed(appName);
        } catch (Exception e) {
            Logger.warning("wipeSD", e);
            throw new ApiException(e);
        }
    }
}
