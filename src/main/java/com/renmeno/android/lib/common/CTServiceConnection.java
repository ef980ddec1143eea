package com.renmeno.android.lib.common;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.renmeno.android.CTServiceStub;
import com.renmeno.location.Logger;

/**
 * {@link ServiceConnection} implementation that stores the remote interface of the CT service in the {@link CTService}
 * instance once the service is connected.
 */
final class CTServiceConnection implements ServiceConnection 
{
    /**
     * Flag denoting if the {@link CTService} should be notified of the package name.
     */
    final boolean notifyPackage;

    /**
     * Reference to the {@link CTService} instance.
     */
    final CTService service;

    /**
     * Constructor.
     * 
     * @param notifyPackage
     *            If set to true, the package name is passed to the service once connected.
     */
    CTServiceConnection( CTService ctService, boolean notifyPackage )
    {
        service = ctService;
        this.notifyPackage = notifyPackage;
    }
    
    /**
     * Called when android system binds to CT service
     */
    @Override
    public final void onServiceConnected( ComponentName name, IBinder service )
    {
        // The interface is stored before any remote call, so CTService holds it even if every call
        // below fails.
        this.service.remoteService = CTServiceStub.asInterface( service );

        Logger.info( "Connected to CT service" );

        try
        {
            // The version decides whether activate() is called: only versions above 2 get it. Any
            // failure in this block is swallowed, so package registration below is still
            // attempted.
            this.service.remoteVersionCode = this.service.remoteService.getVersion();
            
            if( notifyPackage && this.service.remoteVersionCode > 2 )
            {
                this.service.remoteService.activate();
            }
            
        }
        catch( Exception ignore ) { }

        try
        {
            // Registration has its own try so it runs even when the version lookup or activate()
            // failed.
            if( notifyPackage )
            {
                this.service.remoteService.registerPackage( this.service.context.getPackageName() );
            }

        }
        catch( RemoteException e )
        {

        }
    }

    /**
     * Called when the android system disconnects from the CT service
     */
    @Override
    public final void onServiceDisconnected( ComponentName name )
    {
        // Cleared so that CTService sees no remote interface until the next onServiceConnected.
        service.remoteService = null;

        Logger.warning( "CT Service Disconnected" );
    }
}
