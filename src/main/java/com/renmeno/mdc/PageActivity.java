/*
 * Blocks the back key and ties a subclass's broadcast receiver to the foreground: onResume
 * registers it for the action string, and onPause unregisters it. Subclasses set receiver and
 * action before the first onResume. When unlocked is true, onPause wakes every thread waiting on
 * the shared ConnectionState monitor.
 */
package com.renmeno.mdc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.renmeno.android.lib.common.ConnectionState;

public class PageActivity extends Activity {
    protected BroadcastReceiver receiver;
    protected String action;
    /**
     * Keeps registration and unregistration paired, because unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    protected boolean receiverRegistered = false;
    protected boolean unlocked = false;

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            /* disallow back */
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!this.receiverRegistered) {
            this.receiverRegistered = true;
            registerReceiver(this.receiver, new IntentFilter(this.action));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.receiverRegistered) {
            this.receiverRegistered = false;
            unregisterReceiver(this.receiver);
        }

        if (this.unlocked) {
            final ConnectionState connectionState = ConnectionState.getInstance();
            synchronized (connectionState) {
                connectionState.notifyAll();
            }
        }
    }

}
