/*
 * Registers the device with the push server until a non-empty registration ID comes back. It then
 * stores the ID, shows it through the listener and starts alarms, the connection and pinging. An
 * ApiException or an empty response is followed by a 5000 ms sleep and a new attempt.
 */
package com.renmeno.android.lib.common;

import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.location.XmlWriter;

/**
 * Thread used to register the push. It runs until it is able to sucessfully register the device.
 */
final class RegisterPushThread extends Thread
{
    /**
     * Reference to this threads notification.
     */
    final ACTPushNotification notification;

    /**
     * Device ID.
     */
    final String deviceId;

    RegisterPushThread( ACTPushNotification notification, String name, String deviceId )
    {
        super( name );
        this.notification = notification;
        this.deviceId = deviceId;
    }

    @Override
    public final void run()
    {
        HttpClient client = new HttpClient();
        XmlWriter xmlWriter = new XmlWriter();
        StringBuilder sb = new StringBuilder( this.notification.serverUrl );
        // authToken and deviceId are appended without URL encoding, so they must not contain
        // characters that need escaping in a query string.
        sb.append( "/pushserver/device/reg/?auth=" ).append( this.notification.authToken ).append( "&dei=" ).append( this.deviceId );
        String method = sb.toString();

        while( true )
        {
            String response = null;

            try
            {
                response = client.requestToString( method, xmlWriter );

                // A null or empty response counts as failure and is retried just like an
                // ApiException.
                if( response != null && response.length() > 0 )
                {
                    // The ID is stored in memory and in storage before parseRegistration receives
                    // it. connect and startPinging then run in that order on this thread.
                    this.notification.registrationId = response;
                    this.notification.storage.put( "CT_PUSH_NOTIFICATIONS_ID_STORAGE", this.notification.registrationId );
                    this.notification.listener.showMessageWithFlag( this.notification.registrationId, true );
                    ACTPushNotification.listenForAlarms( this.notification );
                    this.notification.registrationInfo = ACTPushNotification.parseRegistration( this.notification.registrationId );
                    this.notification.connect();
                    ACTPushNotification.startPinging( this.notification );
                    return;
                }

            }
            catch( ApiException e )
            {
                Logger.debug( "register push", e );
            }

            // Interrupts are ignored, so interrupting this thread does not stop it. The loop ends
            // only after a successful registration.
            try
            {
                Thread.sleep( 5000 );
            }
            catch( InterruptedException e1 )
            {

            }
        }
    }
}
