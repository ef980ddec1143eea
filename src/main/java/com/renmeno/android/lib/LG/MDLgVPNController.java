/*
 * Adds and deletes VPN profiles through the gate service as a BackupManager: find adds a profile,
 * restore deletes one, and count, backup and update do no remote work. The constructor registers
 * the object for the VPN result broadcast using the connector's context. onReceive records any
 * failure reason and sets resultReceived, which find polls until it is set.
 */
package com.renmeno.android.lib.LG;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.renmeno.clientAPI.BackupManager;
import com.renmeno.clientAPI.Profile;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LG Client API channel for VPN configuration
 */
public class MDLgVPNController extends BroadcastReceiver implements BackupManager
{
	private GateServiceConnector gateService;
	private volatile String errorMessage;
	private AtomicBoolean resultReceived = new AtomicBoolean();

	/**
	 * @param gateService Its context is used to register the receiver
	 */
	public MDLgVPNController(GateServiceConnector gateService)
	{  
	    this.gateService = gateService;
	    this.gateService.getContext().registerReceiver(this, new IntentFilter("com.lge.mdm.intent.action.VPN_CONFIGURATION_RESULT"));
	}

	/**
	 * Adds the VPN profile and waits for the result broadcast.
	 */
	@Override
	public final Profile find(Profile profile) throws ApiException
	{
		com.renmeno.gateservice.CTGateVpnConfig vpnConfig = new com.renmeno.gateservice.CTGateVpnConfig();
		if (profile.title!=null)
			vpnConfig.name = profile.title;
		
		// Port 2 sets type 1 and copies displayName into identifier. Port 1 sets type 0 with
		// encryption off. Any other port leaves type and those fields at their defaults.
		if (profile.port==2)
		{
			vpnConfig.type = 1;
			vpnConfig.identifier = profile.displayName;
		}
		else if (profile.port==1)
		{
			vpnConfig.type = 0;
			vpnConfig.encryptionEnabled = false;
		}
		vpnConfig.server = profile.host;
		vpnConfig.userName = profile.username;
		vpnConfig.password = profile.password;

		try 
		{
			// The results are reset before the call. The loop then polls every 100 ms with no
			// timeout and ignores interrupts until any VPN result broadcast arrives.
			resultReceived.set(false);
			errorMessage = null;
            gateService.getGateService().addVpnProfile(vpnConfig);
            while (!resultReceived.get())
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			}
            if (errorMessage!=null)
            	throw new ApiException("failed to add VPN "+profile.host+ " "+errorMessage );
            // On success the title becomes the server address, and restore later passes that title
            // to deleteVpnProfile.
            profile.title = vpnConfig.server;
        } catch (RemoteException e) {
        	Logger.fatal("MDLgVPNController.addProfile "+vpnConfig.server, e);
        	throw new ApiException(e);
        }		
        return profile;
	}
	
	/**
	 * Deletes the VPN profile.
	 */
	@Override
	public final void restore(Profile profile) throws ApiException
	{
		try {
        	gateService.getGateService().deleteVpnProfile(profile.title);
        } catch (RemoteException e) {
        	Logger.fatal("MDLgVPNController.deleteProfile "+profile.title, e);
        	throw new ApiException(e);
        }		
	}

	@Override
	public final int count()
    {
    	return 1;
    }
		
	@Override
	public final void backup(Profile profile) {}

	@Override
	public final void update(Profile profile, String password, String username) {}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    if (intent.getAction().equals("com.lge.mdm.intent.action.VPN_CONFIGURATION_RESULT"))
		{
	    	String configCommand = intent.getStringExtra("configCommand");
			// Any configResult other than fail counts as success. Only a failure sets
			// errorMessage, so it stays null otherwise.
			if (intent.getStringExtra("configResult").equals("fail"))
			{
				errorMessage = intent.getStringExtra("failReason");
				Logger.warning("VPN "+configCommand+" failed "+errorMessage);
			}
			resultReceived.set(true);
		}
	}
}
