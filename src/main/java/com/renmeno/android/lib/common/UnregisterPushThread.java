/*
 * Sends the unregister request for the current registration ID and then calls
 * listener.setBusy(true). On an ApiException it sleeps 60000 ms and tries again. Any response
 * without an exception counts as success, including an empty one.
 */
package com.renmeno.android.lib.common;

import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.location.XmlWriter;

/**
 * Unregister push thread. Runs until it is able to successfully unregister the device notifications.
 */
final class UnregisterPushThread extends Thread
{
    /**
     * Reference to this threads notification.
     */
    final ACTPushNotification notification;

    UnregisterPushThread( ACTPushNotification notification, String name )
    {
        super( name );
        this.notification = notification;
    }

    @Override
    public final void run()
    {
        HttpClient client = new HttpClient();
        XmlWriter xmlWriter = new XmlWriter();

        StringBuilder sb = new StringBuilder( this.notification.serverUrl );
        sb.append( "/pushserver/device/unreg?regid=" ).append( this.notification.registrationId );
        String method = sb.toString();

        while( true )
        {
            try
            {
                client.requestToString( method, xmlWriter );

                this.notification.listener.setBusy( true );

                return;
            }
            catch( ApiException e )
            {
                Logger.debug( "register push", e );

                try
                {
                    // Interrupts are swallowed, so the thread ends only after a request goes
                    // through.
                    Thread.sleep( 60000 );
                }
                catch( InterruptedException e1 )
                {

                }
            }
        }
    }
}
