package com.renmeno.android.lib.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

/**
 * Broadcast receiver for app installations and failed downloads. Reports to the monitor whether the expected package
 * was installed or the download failed, then finishes the activity.
 */
final class PackageInstallReceiver extends BroadcastReceiver
{
    /**
     * Reference to this receiver's {@link CTService.CTServiceActivity}.
     */
    final CTService.CTServiceActivity activity;

    /**
     * The package name (prefix) to filter incoming intents for.
     */
    private String packageName;

    PackageInstallReceiver( CTService.CTServiceActivity ctServiceActivity,
            Context context, String packageName )
    {
        this.activity = ctServiceActivity;

        this.packageName = packageName;

        IntentFilter filter = new IntentFilter();

        filter.addAction( Intent.ACTION_PACKAGE_ADDED );
        // ACTION_PACKAGE_ADDED intents carry a package: URI and match only with this scheme.
        // BROADCAST_ACTION_DOWNLOAD_FAILED comes without data, so it gets a filter of its own.
        filter.addDataScheme( "package" );

        context.registerReceiver( this, filter );
        context.registerReceiver( this, new IntentFilter( "BROADCAST_ACTION_DOWNLOAD_FAILED" ) );
    }

    @Override
    public final void onReceive( Context context, Intent intent )
    {
        Uri data = intent.getData();
        String addedPackage = null;

        if( data != null )
        {
            addedPackage = data.getSchemeSpecificPart();
        }

        String action = intent.getAction();

        ConnectionState monitor = ConnectionState.getInstance();

        // This is a substring match, so any added package whose name contains the expected name
        // counts as installed. A result of 1 means installed.
        if( Intent.ACTION_PACKAGE_ADDED.equals( action ) && addedPackage.contains( this.packageName ) )
        {
            // Unregistering before signalling stops later broadcasts from reporting a second
            // result.
            context.unregisterReceiver( this );

            if( monitor != null )
            {
                synchronized( monitor )
                {
                    monitor.setResult( 1 );

                    monitor.notifyAll();
                }
            }
        }
        else if( "BROADCAST_ACTION_DOWNLOAD_FAILED".equals( action ) )
        {
            context.unregisterReceiver( this );

            if( monitor != null )
            {
                synchronized( monitor )
                {
                    // A result of 0 means the download failed.
                    monitor.setResult( 0 );

                    monitor.notifyAll();
                }
            }
        }
        else
        {
            // Another package was added: keep waiting for the expected one.
            return;
        }

        activity.state = 0;

        activity.finish();
    }
}
