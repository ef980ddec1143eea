package com.renmeno.android.lib.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renmeno.android.ICTService;
import com.renmeno.location.Logger;
import com.renmeno.sync.AppConfig;

/**
 * Link to the privileged remote-control helper app: settings writes, shell commands, silent install
 * and removal, force-stop and clear data. getInstance never returns null; while the helper is not
 * connected every supports* answer is false and the calls do nothing.
 */
public final class CTService
{
    static final String HELPER_PACKAGE = "com.renmeno.remotecontrolservice";

    private static CTService instance;

    Context context;
    ICTService remoteService;
    int remoteVersionCode;
    private boolean bound;

    public static synchronized CTService getInstance()
    {
        if( instance == null )
        {
            instance = new CTService();
        }
        return instance;
    }

    public static void init( Context context, boolean debug )
    {
        getInstance().context = context;
        getInstance().connectService( debug );
    }

    /**
     * Binds to the helper when it is installed; the bind completes later in CTServiceConnection.
     */
    public void connectService( boolean enableDebug )
    {
        Intent intent = new Intent( ICTService.class.getName() ).setPackage( HELPER_PACKAGE );
        if( context != null && remoteService == null && context.getPackageManager().resolveService( intent, 0 ) != null )
        {
            bound = context.bindService( intent, new CTServiceConnection( this, true ), Context.BIND_AUTO_CREATE );
        }
    }

    /**
     * True from a successful bind on, so a check right after init does not take the helper for missing.
     */
    public boolean isConnected()
    {
        return bound || remoteService != null;
    }

    public boolean supportsBasicRemote()
    {
        return remoteService != null;
    }

    public boolean supportsSettingsWrite()
    {
        return remoteService != null;
    }

    /** Shell commands and force-stop come with the helper versions that are activated (above 2). */
    public boolean supportsAdvancedRemote()
    {
        return remoteService != null && remoteVersionCode > 2;
    }

    public boolean supportsForceStop()
    {
        return supportsAdvancedRemote();
    }

    public boolean supportsV9()
    {
        return remoteService != null && remoteVersionCode >= 9;
    }

    public boolean putSetting( String settingsClass, String name, String value )
    {
        try
        {
            return remoteService != null && remoteService.putSetting( settingsClass, name, value );
        }
        catch( Exception e )
        {
            Logger.warning( "CTService.putSetting " + name, e );
            return false;
        }
    }

    public boolean putSetting( String settingsClass, String name, int value )
    {
        return putSetting( settingsClass, name, String.valueOf( value ) );
    }

    /**
     * Runs a shell command through the helper.
     *
     * @return its output lines, or null without the helper or on failure
     */
    public String[] runCommand( String command )
    {
        try
        {
            return remoteService == null ? null : remoteService.runCommand( command );
        }
        catch( Exception e )
        {
            Logger.warning( "CTService.runCommand " + command, e );
            return null;
        }
    }

    public boolean installPackage( String apkPath )
    {
        try
        {
            return remoteService != null && remoteService.installPackage( apkPath );
        }
        catch( Exception e )
        {
            Logger.warning( "CTService.installPackage " + apkPath, e );
            return false;
        }
    }

    public boolean uninstallPackage( String packageName )
    {
        try
        {
            return remoteService != null && remoteService.uninstallPackage( packageName );
        }
        catch( Exception e )
        {
            Logger.warning( "CTService.uninstallPackage " + packageName, e );
            return false;
        }
    }

    public void forceStop( String packageName )
    {
        try
        {
            if( remoteService != null )
            {
                remoteService.forceStop( packageName );
            }
        }
        catch( Exception e )
        {
            Logger.warning( "CTService.forceStop " + packageName, e );
        }
    }

    public boolean clearUserData( String packageName )
    {
        try
        {
            return remoteService != null && remoteService.clearUserData( packageName );
        }
        catch( Exception e )
        {
            Logger.warning( "CTService.clearUserData " + packageName, e );
            return false;
        }
    }

    /**
     * Install prompt for the helper: shows a dialog while a PackageInstallReceiver waits for the
     * helper package; the ConnectionState waiters get 1 (installed), 0 (download failed) or -1
     * (closed by the user).
     */
    public static class CTServiceActivity extends Activity
    {
        Dialog dialog;
        int state;
        private PackageInstallReceiver receiver;

        @Override
        protected void onCreate( Bundle savedInstanceState )
        {
            super.onCreate( savedInstanceState );
            state = 1;
            receiver = new PackageInstallReceiver( this, this, HELPER_PACKAGE );
            dialog = new AlertDialog.Builder( this ).setMessage( AppConfig.getInstance().installingText )
                    .setNegativeButton( AppConfig.getInstance().cancelText,
                            new CTServiceDialogClickListener( this, ConnectionState.getInstance() ) )
                    .setCancelable( false ).show();
        }

        /**
         * After the user closed the dialog: stops waiting for the package.
         */
        static void stopWaiting( CTServiceActivity activity )
        {
            activity.state = 0;
            activity.unregisterReceiver( activity.receiver );
        }
    }
}
