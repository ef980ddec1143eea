package com.renmeno.android.lib.common;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;

import com.renmeno.android.lib.PlatformFactory;
import com.renmeno.clientAPI.Credentials;
import com.renmeno.clientAPI.StatusSink;
import com.renmeno.clientAPI.TaskRunner;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Date;

/**
 * Push client. setStatus(deviceId) registers the device (or reuses the stored registration) and
 * keeps a socket to the push server alive with pings; run() unregisters. The registration id is
 * "id@host:port" of that socket. Lines on it: the client sends "HELLO <registration id>" and
 * "PING", the server answers "PONG"; any other line is a pushed message for the listener.
 */
public final class ACTPushNotification extends BroadcastReceiver implements TaskRunner
{
    static final String ID_STORAGE = "CT_PUSH_NOTIFICATIONS_ID_STORAGE";

    final Context context;
    final Credentials storage;
    final PowerManager.WakeLock wakeLock;
    public String serverUrl;
    public String authToken;
    String registrationId;
    URI registrationInfo;
    StatusSink listener;
    Connection connection;
    volatile boolean running;
    int pendingPings;
    int pingInterval = 60000;
    int stablePingCount;
    boolean intervalIncreasing;
    Date lastPingTime;
    private boolean awaitingPong, pongEarly;

    public ACTPushNotification( Context context, Credentials storage )
    {
        this.context = context;
        this.storage = storage;
        wakeLock = ( (PowerManager) context.getSystemService( Context.POWER_SERVICE ) ).newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "push" );
        try
        {
            registrationId = storage.get( ID_STORAGE );
        }
        catch( ApiException e )
        {
            Logger.warning( "push registration id", e );
        }
    }

    public static boolean hasGooglePlay( Context context )
    {
        return PlatformFactory.checkPackage( context, "com.android.vending" );
    }

    /** True when an app takes market:// links. */
    public static boolean isStoreAvailable( Context context )
    {
        return new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + context.getPackageName() ) ).resolveActivity( context.getPackageManager() ) != null;
    }

    /** The store installs only for a signed-in Google account. */
    public static boolean isStoreInstallAllowed( Context context )
    {
        return AccountManager.get( context ).getAccountsByType( "com.google" ).length > 0;
    }

    static URI parseRegistration( String registrationId )
    {
        return URI.create( "push://" + registrationId );
    }

    @Override
    public void setListener( StatusSink listener )
    {
        this.listener = listener;
    }

    /** Registers the device with the given id, unless a registration is stored. */
    @Override
    public void setStatus( String deviceId )
    {
        if( registrationId == null )
        {
            new RegisterPushThread( this, "RegisterPush", deviceId ).start();
            return;
        }
        listenForAlarms( this );
        registrationInfo = parseRegistration( registrationId );
        connect();
        startPinging( this );
    }

    /** Unregisters: stops the pings, closes the link and tells the server. */
    @Override
    public void run() throws ApiException
    {
        if( registrationId == null )
        {
            throw new ApiException( "push not registered" );
        }
        if( running )
        {
            running = false;
            context.unregisterReceiver( this );
            cancelAlarm( "TIME_ALERT" );
            cancelAlarm( "PING_CHECK_TIME_ALERT" );
        }
        if( connection != null )
        {
            connection.close();
            synchronized( this )
            {
                notifyAll();
            }
        }
        new UnregisterPushThread( this, "UnregisterPush" ).start();
        storage.put( ID_STORAGE, null );
    }

    /** 0 unregistered, 1 registered, 2 connected. */
    @Override
    public int getProgress()
    {
        return registrationId == null ? 0 : connection != null && connection.isConnected() ? 2 : 1;
    }

    public String getInfo()
    {
        return "id: " + registrationId + "\nconnected: " + ( getProgress() == 2 ) + "\nping interval: " + pingInterval / 1000 + " s\npending pings: " + pendingPings + "\nlast ping: " + lastPingTime;
    }

    /** Drops the link and connects again. */
    public void acknowledge()
    {
        if( connection != null )
        {
            connection.close();
            connectionLost( this, "reconnect", null );
        }
    }

    /** A link already open is closed: its thread ends, the new link replaces it. */
    void connect()
    {
        if( connection != null )
        {
            connection.close();
        }
        connection = new Connection( this );
        connection.start();
    }

    void sendPing() throws IOException
    {
        connection.send( "PING" );
    }

    /** A reply that comes before the ping's check is armed is applied when it is armed. */
    synchronized void pongReceived()
    {
        if( awaitingPong )
        {
            awaitingPong = false;
            pendingPings = 0;
            cancelAlarm( "PING_CHECK_TIME_ALERT" );
        }
        else
        {
            pongEarly = true;
        }
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        if( "TIME_ALERT".equals( intent.getAction() ) )
        {
            new PingThread( this ).start();
        }
        else
        {
            new PingTimeoutThread( this ).start();
        }
    }

    private PendingIntent alarmIntent( String action )
    {
        return PendingIntent.getBroadcast( context, 0, new Intent( action ).setPackage( context.getPackageName() ), PendingIntent.FLAG_IMMUTABLE );
    }

    private void cancelAlarm( String action )
    {
        ( (AlarmManager) context.getSystemService( Context.ALARM_SERVICE ) ).cancel( alarmIntent( action ) );
    }

    /** Sets the alarm for action delayMs from now. */
    static void setAlarm( ACTPushNotification n, String action, long delayMs )
    {
        if( action.equals( "PING_CHECK_TIME_ALERT" ) )
        {
            synchronized( n )
            {
                if( n.pongEarly )
                {
                    n.pongEarly = false;
                    n.pendingPings = 0;
                    return;
                }
                n.awaitingPong = true;
            }
        }
        ( (AlarmManager) n.context.getSystemService( Context.ALARM_SERVICE ) ).set( AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, n.alarmIntent( action ) );
    }

    /** The link was lost: wakes the connection to try again. */
    static void connectionLost( ACTPushNotification n, String reason, Exception e )
    {
        Logger.warning( "push disconnected: " + reason + ( e != null ? " " + e : "" ) );
        synchronized( n )
        {
            n.notifyAll();
        }
    }

    static void resetStablePingCount( ACTPushNotification n )
    {
        n.stablePingCount = 0;
    }

    static void doublePingInterval( ACTPushNotification n )
    {
        n.pingInterval *= 2;
        n.intervalIncreasing = true;
    }

    static void halvePingInterval( ACTPushNotification n )
    {
        n.pingInterval /= 2;
        n.intervalIncreasing = false;
    }

    /** Registered: listens for the ping alarms. */
    static void listenForAlarms( ACTPushNotification n )
    {
        n.running = true;
        IntentFilter filter = new IntentFilter( "TIME_ALERT" );
        filter.addAction( "PING_CHECK_TIME_ALERT" );
        n.context.registerReceiver( n, filter );
    }

    /** Connected: starts the ping cycle. */
    static void startPinging( ACTPushNotification n )
    {
        setAlarm( n, "TIME_ALERT", n.pingInterval );
    }

    /**
     * The socket to the push server; reconnects 1 s after a loss, and after a failed attempt waits
     * for the next ping alarm.
     */
    static final class Connection extends Thread
    {
        final ACTPushNotification owner;
        private volatile Socket socket;

        Connection( ACTPushNotification owner )
        {
            super( "PushConnection" );
            this.owner = owner;
        }

        boolean isConnected()
        {
            Socket s = socket;
            return s != null && s.isConnected() && !s.isClosed();
        }

        void close()
        {
            try
            {
                if( socket != null ) socket.close();
            }
            catch( IOException e )
            {
            }
        }

        synchronized void send( String line ) throws IOException
        {
            OutputStream out = socket.getOutputStream();
            out.write( ( line + "\n" ).getBytes( "UTF-8" ) );
            out.flush();
        }

        @Override
        public void run()
        {
            while( owner.running && owner.connection == this )
            {
                boolean connected = false;
                try
                {
                    socket = new Socket();
                    socket.connect( new InetSocketAddress( owner.registrationInfo.getHost(), owner.registrationInfo.getPort() ), 20000 );
                    owner.pendingPings = 0;
                    send( "HELLO " + owner.registrationId );
                    connected = true;
                    BufferedReader in = new BufferedReader( new InputStreamReader( socket.getInputStream(), "UTF-8" ) );
                    for( String line = in.readLine(); line != null; line = in.readLine() )
                    {
                        if( line.equals( "PONG" ) )
                        {
                            owner.pongReceived();
                        }
                        else if( owner.listener != null )
                        {
                            owner.listener.showMessage( line );
                        }
                    }
                }
                catch( IOException e )
                {
                    Logger.debug( "push connection", e );
                }
                close();
                synchronized( owner )
                {
                    try
                    {
                        if( owner.running ) owner.wait( connected ? 1000 : 0 );
                    }
                    catch( InterruptedException e )
                    {
                    }
                }
            }
        }
    }
}
