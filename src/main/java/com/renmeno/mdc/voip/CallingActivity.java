/*
 * Screen for an outgoing call before it connects. onCreate reads the remote id and status from the
 * intent, hands the remote id to the SIP client, plays the sound for status 1 or 2, shows the
 * caller name and disables hold, then posts an outgoing-call notification. Hanging up, by the
 * disconnect button or the back key, runs CallEndThread, stops the sound and finishes.
 */
package com.renmeno.mdc.voip;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.mdc.MDService;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;
import com.renmeno.contacts.Address;

import java.util.Timer;

public class CallingActivity extends CallBaseActivity {

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportActionBar().setTitle(R.string.communicator_name);
        Bundle bundle = getIntent().getExtras();
        // Returning right after finish matters because every later step reads the bundle.
        if (bundle == null) {
            Logger.warning("CallingActivity empty bundle");
            finish();
            return;
        }
        String remoteDei = bundle.getString("BUNDLE_REMOTE_DEI");
        // getInt yields 0 if BUNDLE_STATUS is missing, which plays no sound and makes
        // CallEndThread do nothing on hang-up.
        callStatus = bundle.getInt("BUNDLE_STATUS");
        // Stored on the SIP client, where CallActivity later reads it with getRemoteDei to name
        // the caller.
        getSip().setRemoteDei(remoteDei);
        // Only statuses 1 and 2 call remove, passing the status: ringing or busy tone.
        if (callStatus == 1)
            getSip().playSound(1);
        else if (callStatus == 2)
            getSip().playSound(2);
        TextView textView = (TextView) findViewById(R.id.callID);
        // A null address throws when displayName is read, so an unknown caller and a failed lookup
        // both land in the catch and show defaultCallerName.
        try {
            Address address = MDService.getInstance().getManager().getAddress(remoteDei);
            callerId = address.displayName;
            textView.setText(callerId);
        } catch (Exception e) {
            callerId = AppConfig.getInstance().defaultCallerName;
            textView.setText(callerId);
        }
        callTimeView.setVisibility(View.INVISIBLE);
        holdButton.setEnabled(false);
        // View.setAlpha exists only from Honeycomb on, so older versions hide the disabled hold
        // button instead of fading it to 30% opacity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            holdButton.setAlpha(0.3F);
        } else {
            holdButton.setVisibility(View.INVISIBLE);
        }
        disconnectButton.setOnClickListener(new CallingHangUpClickListener(this));
        getSip().showOngoingCallNotification(AppConfig.getInstance().outgoingCallNotification, callerId, PendingIntent.getActivity(this, 0, getIntent(), 0), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only with an audio route active is a CallingStatusTask run once, 300 ms later, on a new
        // Timer thread.
        if (getSip().isAudioRouteActive())
            new Timer().schedule(new CallingStatusTask(this), 300);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back hangs up the call
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hangUp();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Ending the call runs on a thread so finish is not delayed; stopSound failures are swallowed
     * so the screen closes either way.
     */
    final void hangUp() {
        (new CallEndThread(this)).start();
        try {
            getSip().stopSound();
        } catch (ApiException ignored) {
        }
        finish();
    }
}
