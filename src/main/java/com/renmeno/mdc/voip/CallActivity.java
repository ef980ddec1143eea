/*
 * Screen for a connected call. onCreate keeps the screen on over the lock screen, takes a
 * proximity wake lock, resolves the caller name, reveals the call timer and quality bars, and
 * starts a one-second Timer whose SignalUpdateTask refreshes the duration and closes the
 * connecting dialog. A double tap on the contact image toggles a call information dialog driven by
 * infoTimer, and the disconnect button hangs up. connectingDialog, infoTimer and infoDialog are
 * fields set and cleared by listener classes in this package; onDestroy cancels both timers and
 * closes the dialogs before releasing the wake lock.
 */
package com.renmeno.mdc.voip;

import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.renmeno.mdc.MDService;
import com.renmeno.mdc.dialog.MessageDialog;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;
import com.renmeno.contacts.Address;

import java.util.ArrayList;
import java.util.Timer;

public class CallActivity extends CallBaseActivity {
    private Timer updateTimer;
    Timer infoTimer;
    int qualityLevel;
    MessageDialog connectingDialog;
    private PowerManager.WakeLock wakeLock;
    MessageDialog infoDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A proximity wake lock turns the screen off while the sensor is covered, as when the
        // phone is held to the ear; it is released in onDestroy.
        wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Call lock");
        if (wakeLock != null)
            wakeLock.acquire();
        // A failed lookup and a null address both fall back to the configured default name; for
        // example an unknown remote id shows defaultCallerName.
        Address address = null;
        try {
        address = MDService.getInstance().getManager().getAddress(getSip().getRemoteDei());
        }
        catch (Exception e) {
        	// the default caller name is used instead
        }
        TextView callIDView = (TextView) findViewById(R.id.callID);
        
        callerId = AppConfig.getInstance().defaultCallerName;
        if(address != null)
        	callerId = address.displayName;
                        
        callIDView.setText(callerId);
        callTimeView.setVisibility(View.VISIBLE);
        callQualityLayout.setVisibility(View.VISIBLE);
        // Order matters: index 0 holds quality1 and index 4 holds quality5, and UpdateUiRunnable
        // walks the list by index.
        ArrayList qualityViews = new ArrayList(5);
        qualityViews.add(findViewById(R.id.quality1));
        qualityViews.add(findViewById(R.id.quality2));
        qualityViews.add(findViewById(R.id.quality3));
        qualityViews.add(findViewById(R.id.quality4));
        qualityViews.add(findViewById(R.id.quality5));
        SignalUpdateTask signalUpdateTask = new SignalUpdateTask(this, qualityViews);
        updateTimer = new Timer();
        // Delay 0 and period 1000 ms: the first tick runs at once on the Timer thread, then once
        // per second until onDestroy cancels it.
        updateTimer.schedule(signalUpdateTask, 0, 1000);
        contactImageView.setOnClickListener(new InfoClickListener(this));
        disconnectButton.setOnClickListener(new HangUpClickListener(this));
        // Each UpdateUiRunnable run calls dismissProgressDialog, so this dialog stays up only
        // until the signal timer's next posted update reaches the UI thread.
        showProgressDialog();
        // The pending intent relaunches this activity with its own intent when the ongoing-call
        // notification is tapped.
        getSip().showOngoingCallNotification(AppConfig.getInstance().activeCallNotification, callerId, PendingIntent.getActivity(this, 0, getIntent(), 0), true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timers run on their own threads, so they are cancelled here or they would keep posting
        // UI updates to a destroyed activity.
        updateTimer.cancel();
        if (infoTimer != null)
            infoTimer.cancel();
        infoTimer = null;
        dismissProgressDialog();
        // progressDialog is the ProgressHud that CallBaseReceiver shows for broadcast type 1001;
        // it is closed here as well so it does not outlive the activity.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            // Volume keys change the call volume through the SIP client and return true so the
            // system does not apply its own adjustment too.
            getSip().adjustVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER);
            return true;

        // back is ignored during a call
        case KeyEvent.KEYCODE_BACK:
            return true;

        default:
            return super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * Shows at most one connecting dialog. A non-null connectingDialog means one is already up.
     */
    private synchronized void showProgressDialog() {
        if (connectingDialog == null) {
            connectingDialog = MessageDialog.showDialog(this, AppConfig.getInstance().connectingTitle, 
                AppConfig.getInstance().connectingMessage, 
                AppConfig.getInstance().positiveButtonText, 
                new ProgressDismissClickListener(this), 
                AppConfig.getInstance().cancelButtonText, 
                new ProgressCancelClickListener(this),
                null,
                null);
            // The dialog's positive and cancel buttons both clear connectingDialog, so after
            // either is pressed a later call can show a new dialog.
            connectingDialog.showProgress();
        }
    }

    /**
     * Synchronized with showProgressDialog because it is reached each second from UpdateUiRunnable
     * and from onDestroy; nulling the field makes a repeat call a no-op.
     */
    final synchronized void dismissProgressDialog() {
        if (connectingDialog != null) {
            connectingDialog.dialog.dismiss();
            connectingDialog = null;
        }
    }
}
