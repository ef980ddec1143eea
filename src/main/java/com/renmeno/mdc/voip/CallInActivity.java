/*
 * Screen for an incoming call. onCreate shows it over the lock screen and wakes the display, reads
 * the caller's remote id from the intent, shows the resolved caller name and posts an
 * incoming-call notification. The answer button shows a progress dialog and answers on a
 * background thread, the disconnect button rejects and finishes, and a CallInReceiver registered
 * between onResume and onDestroy finishes the screen on broadcast type 1000. Back only sends the
 * task to the background, leaving the call pending.
 */
package com.renmeno.mdc.voip;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.renmeno.android.lib.ASipBase;
import com.renmeno.location.Logger;
import com.renmeno.mdc.MDService;
import com.renmeno.mdc.dialog.MessageDialog;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;
import com.renmeno.contacts.Address;

public class CallInActivity extends SherlockActivity {
    private ImageButton answerButton;
    private ImageButton disconnectButton;
    /**
     * Package-private because AnswerCallThread reads it to answer the right caller.
     */
    String remoteId;
    private String callerId;
    /**
     * Shared with CancelCallClickListener, which clears it; a null value lets showProgressDialog
     * open a new dialog and makes dismissProgressDialog a no-op.
     */
    MessageDialog progressDialog;
    private BroadcastReceiver callReceiver;
    /**
     * Prevents a second registration on later resumes, since unregistering happens only in
     * onDestroy.
     */
    private boolean receiverRegistered;

    public CallInActivity() {
        callReceiver = new CallInReceiver(this);
        receiverRegistered = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_in);
        startService(new Intent(this, MDService.class));
        // These flags let the ringing call turn the screen on, appear over or dismiss the
        // keyguard, and keep the screen on.
        getWindow().addFlags(
    		WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
    		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
    		WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
    		WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        answerButton = (ImageButton) findViewById(R.id.amswerButton);
        answerButton.setOnClickListener(new AnswerClickListener(this));
        disconnectButton = (ImageButton) findViewById(R.id.disconnectButton);
        disconnectButton.setOnClickListener(new DisconnectClickListener(this));
        Bundle bundle = getIntent().getExtras();
        // Without extras there is no caller id, so the screen finishes; the else branch keeps the
        // rest of setup from running on a null bundle.
        if(bundle == null) {
            Logger.warning("CallInActivity empty bundle");
            finish();
        } else {
            remoteId = bundle.getString("BUNDLE_REMOTE_SH1_DEI");
            Address address = null;
            try {
                address = MDService.getInstance().getManager().getAddress(remoteId);
            } catch(Exception exception) { }
            TextView textView = (TextView) findViewById(R.id.callInCallerID);
            callerId = AppConfig.getInstance().defaultCallerName;
            if(address != null)
                callerId = address.displayName;
            textView.setText(callerId);
            ((ASipBase) MDService.getInstance().getManager().getSipClient()).showOngoingCallNotification(AppConfig.getInstance().incomingCallNotification, callerId, PendingIntent.getActivity(this, 0, getIntent(), 0), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!receiverRegistered) {
            registerReceiver(callReceiver, new IntentFilter(
                    "com.renmeno.android.lib.ASipBase"));
            receiverRegistered = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            unregisterReceiver(callReceiver);
            receiverRegistered = false;
        }
        dismissProgressDialog();
    }

    @Override
    public void onBackPressed() {
        // Moving the task back rather than finishing keeps the activity, its receiver and the
        // pending call alive.
        moveTaskToBack(true);
    }

    /**
     * Only a cancel button is wired; pressing it clears progressDialog and reports the call ended
     * through CancelCallClickListener.
     */
    protected final synchronized void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = MessageDialog.showDialog(
                    this,
                    AppConfig.getInstance().answerProgressTitle,
                    AppConfig.getInstance().answerProgressMessage,
                    null,
                    null,
                    AppConfig.getInstance().cancelButtonText,
                    new CancelCallClickListener(this), null, null);
            progressDialog.showProgress();
        }
    }

    /**
     * Called from onDestroy so the dialog window does not outlive the activity; the null check
     * makes a repeat call a no-op.
     */
    private synchronized void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dialog.dismiss();
            progressDialog = null;
        }
    }
}
