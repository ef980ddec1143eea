/*
 * Closes the notification's connection, logs the close and reports the loss through
 * connectionLost, doing nothing when connection is null.
 */
package com.renmeno.android.lib.common;

import com.renmeno.location.Logger;

/**
 * Ping timeout thread.
 */
final class PingTimeoutThread extends Thread
{
    /**
     * Reference to this threads notification.
     */
    final ACTPushNotification notification;

    PingTimeoutThread( ACTPushNotification notification )
    {
        this.notification = notification;
    }

    @Override
    public final void run()
    {
        if( this.notification.connection != null )
        {
            this.notification.connection.close();

            Logger.warning( "Closing socket after ping not received for " + 20000 );

            ACTPushNotification.connectionLost( this.notification, "ping not received timer", null );
        }
    }
}
