/*
 * Performs one ping round for an ACTPushNotification on its own thread. It holds the wake lock
 * while it checks the connection, sends a ping and adjusts the ping interval, then schedules the
 * next round. pendingPings counts pings sent, and nothing here decreases it. stablePingCount
 * counts consecutive rounds in which pendingPings became 1. The interval, counters, connection and
 * running flag are all fields of the shared notification.
 */
package com.renmeno.android.lib.common;

import android.annotation.SuppressLint;

import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;

import java.util.Date;

/**
 * Ping check thread.
 */
final class PingThread extends Thread
{
    /**
     * Reference to this threads notification.
     */
    final ACTPushNotification notification;

    PingThread( ACTPushNotification notification )
    {
        this.notification = notification;
    }

    @Override
    @SuppressLint( "Wakelock" )
    public final void run()
    {
        // The wake lock is acquired here only if not already held and released at the end only if
        // held. Both steps run under the lock's own monitor, which keeps the device awake for the
        // whole round.
        synchronized( this.notification.wakeLock )
        {
            if( !this.notification.wakeLock.isHeld() )
            {
                this.notification.wakeLock.acquire();
            }
        }

        try
        {
            if( this.notification.connection != null && this.notification.connection.isConnected() )
            {
                // Three or more pings are outstanding, so the exception sends control to the
                // catch, which closes the connection. The message reports the interval multiplied
                // by the pending count.
                if( this.notification.pendingPings > 2 )
                {
                    throw new ApiException( "did not receive ping response even after " + ( this.notification.pingInterval * this.notification.pendingPings ) );
                }

                this.notification.sendPing();

                this.notification.lastPingTime = new Date();

                this.notification.pendingPings++;

                // pendingPings is 1 only when none was outstanding before this ping. Three such
                // rounds in a row reset the count and double the interval, up to 900000. Any round
                // with an earlier ping outstanding halves the interval, down to 60000. For
                // example, 60000 becomes 120000 after three clean rounds, and 120000 drops back to
                // 60000 after a round with an unanswered ping.
                if( this.notification.pendingPings == 1 )
                {
                    this.notification.stablePingCount++;

                    if( this.notification.stablePingCount == 3 )
                    {
                        ACTPushNotification.resetStablePingCount( this.notification );

                        ACTPushNotification.doublePingInterval( this.notification );

                        // Both branches apply the same 900000 cap, whatever intervalIncreasing
                        // holds.
                        if( this.notification.intervalIncreasing && this.notification.pingInterval > 900000 )
                        {
                            this.notification.pingInterval = 900000;
                        }
                        else if( !this.notification.intervalIncreasing && this.notification.pingInterval > 900000 )
                        {
                            this.notification.pingInterval = 900000;
                        }
                    }
                }
                else
                {
                    ACTPushNotification.resetStablePingCount( this.notification );

                    ACTPushNotification.halvePingInterval( this.notification );

                    if( this.notification.pingInterval < 60000 )
                    {
                        this.notification.pingInterval = 60000;
                    }

                }

                // Sets the PING_CHECK_TIME_ALERT alarm with a delay of 20000, the same figure that
                // PingTimeoutThread's log message reports.
                ACTPushNotification.setAlarm( this.notification, "PING_CHECK_TIME_ALERT", 20000 );
            }
            else
            {
                // With no live connection, the interval goes back to 60000 and any thread waiting
                // on the notification object is woken.
                this.notification.pingInterval = 60000;

                synchronized( this.notification )
                {
                    this.notification.notifyAll();
                }

            }
        }
        catch( Exception e )
        {
            Logger.warning( "failed to send PING data", e );

            // After any failure, the interval falls back to 60000. A non-null connection is closed
            // and reported as lost.
            this.notification.pingInterval = 60000;

            if( this.notification.connection != null )
            {
                this.notification.connection.close();
                ACTPushNotification.connectionLost( this.notification, "sending ping", null );
            }
        }

        // The next round is scheduled only while running is set, using the interval as adjusted
        // above.
        if( this.notification.running )
        {
            ACTPushNotification.setAlarm( this.notification, "TIME_ALERT", this.notification.pingInterval );
        }

        synchronized( this.notification.wakeLock )
        {
            if( this.notification.wakeLock.isHeld() )
            {
                this.notification.wakeLock.release();
            }
        }
    }

}
