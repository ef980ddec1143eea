package com.renmeno.android.lib.common;

import android.content.DialogInterface;

/**
 * Click listener for the dialog shown by {@link CTService.CTServiceActivity}. Dismisses the dialog, reports the result
 * to the waiting monitor and finishes the activity.
 */
final class CTServiceDialogClickListener implements DialogInterface.OnClickListener
{
    /**
     * The activity which is used to display the dialog.
     */
    final CTService.CTServiceActivity activity;

    /**
     * The monitor notified of the user's choice.
     */
    final ConnectionState monitor;

    CTServiceDialogClickListener( CTService.CTServiceActivity activity, ConnectionState monitor )
    {
        this.activity = activity;
        this.monitor = monitor;
    }

    @Override
    public final void onClick( DialogInterface dialog, int which )
    {
        if( this.monitor != null )
        {
            // The result is set and waiters are woken while holding the monitor's lock, as
            // notifyAll requires. Waiters receive -1 whichever button was pressed.
            synchronized( this.monitor )
            {
                activity.dialog.dismiss();

                CTService.CTServiceActivity.stopWaiting( activity );

                this.monitor.setResult( -1 );

                this.monitor.notifyAll();
            }
        }

        // The activity is finished even when no monitor is waiting.
        activity.finish();
    }
}
