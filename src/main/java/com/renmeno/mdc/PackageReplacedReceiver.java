package com.renmeno.mdc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renmeno.android.lib.ALauncher;
import com.renmeno.location.Logger;

/**
 * On each delivered broadcast it starts MDService and, if this app is the home launcher, opens the
 * home screen. Failures are logged and swallowed.
 */
public class PackageReplacedReceiver extends BroadcastReceiver {
    public PackageReplacedReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            // Start service if app is upgraded

            final Intent i = new Intent(context, MDService.class);
            context.startService(i);

            if (ALauncher.getHomePackageName(context).equals(context.getPackageName())) {
                ALauncher.startHomeScreen(context);
            }

        } catch (final Exception e) {
            Logger.fatal("BroadcastReceiver: ", e);
        }
    }

}
