/*
 * Base screen shared by the outgoing and connected call activities. onCreate inflates the call
 * layout, marks the window secure, starts MDService, finds the shared controls and wires the
 * speaker, hold and mute buttons to listeners that act on the SIP client returned by getSip. A
 * CallBaseReceiver registered between onResume and onDestroy reacts to SIP library broadcasts by
 * finishing, showing or hiding a progress HUD, or updating the speaker icon. Subclasses add their
 * own disconnect handling and reuse callStatus, callerId and the views declared here.
 */
package com.renmeno.mdc.voip;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.renmeno.android.lib.ASipBase;
import com.renmeno.mdc.MDService;
import com.renmeno.mdc.ProgressHud;
import com.renmeno.mdc.support.R;

import ui.popup.route.AudioRouteMenu;
import ui.popup.route.AudioRouteOption;

public abstract class CallBaseActivity extends SherlockActivity {
    protected TextView callTimeView;
    protected ImageView contactImageView;
    protected LinearLayout callQualityLayout;
    protected String callerId;
    protected ImageButton speakerButton;
    protected ImageButton holdButton;
    protected ImageButton muteButton;
    protected ImageButton disconnectButton;
    protected ProgressHud progressDialog;
    private ASipBase sip;
    /**
     * Stays -1 unless a subclass sets it; AudioRouteThread replays a status sound only when it
     * differs from -1.
     */
    protected int callStatus;
    /**
     * Tracks registration so onResume registers the receiver once even though it runs on every
     * return to the foreground, and onDestroy unregisters only what was registered.
     */
    private boolean receiverRegistered;
    protected BroadcastReceiver callReceiver;

    public CallBaseActivity() {
        callStatus = -1;
        receiverRegistered = false;
        callReceiver = new CallBaseReceiver(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and display on non-secure outputs while the call screen
        // is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.call);
        getSupportActionBar().setTitle(R.string.communicator_name);
        startService(new Intent(this, MDService.class));
        callTimeView = (TextView) findViewById(R.id.callTime);
        contactImageView = (ImageView) findViewById(R.id.contactImage);
        callQualityLayout = (LinearLayout) findViewById(R.id.callQuality);
        // Hidden by default; CallActivity makes it visible for connected calls.
        callQualityLayout.setVisibility(View.INVISIBLE);
        speakerButton = (ImageButton) findViewById(R.id.speakerButton);
        holdButton = (ImageButton) findViewById(R.id.holdButton);
        muteButton = (ImageButton) findViewById(R.id.muteButton);
        disconnectButton = (ImageButton) findViewById(R.id.disconnectButton);
        // Option ids 1, 2 and 3 are the route ids that AudioRouteListener and AudioRouteThread
        // switch on, so they must stay in step.
        AudioRouteOption bluetoothOption = new AudioRouteOption(1, getResources().getDrawable(R.drawable.call_bluetooth_unselected), (byte) 0);
        AudioRouteOption speakerOption = new AudioRouteOption(2, getResources().getDrawable(R.drawable.call_speaker_unselected), (byte) 0);
        AudioRouteOption earpieceOption = new AudioRouteOption(3, getResources().getDrawable(R.drawable.call_earpiece), (byte) 0);
        AudioRouteMenu audioRouteMenu = new AudioRouteMenu(this);
        audioRouteMenu.addOption(bluetoothOption);
        audioRouteMenu.addOption(speakerOption);
        audioRouteMenu.addOption(earpieceOption);
        audioRouteMenu.setCallback(new AudioRouteListener(this));
        speakerButton.setOnClickListener(new AudioRouteClickListener(this, audioRouteMenu));
        holdButton.setOnClickListener(new HoldClickListener(this));
        muteButton.setOnClickListener(new MuteClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the buttons from the client on every resume, so they show the client's current
        // state rather than states toggled locally by the click listeners.
        updateButtons();
        if (!receiverRegistered) {
            // Listens for the action used by the SIP library's broadcasts; CallInActivity
            // registers for the same action.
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
    }

    protected final void updateButtons() {
        // With an audio route active the button shows an icon for the current output, checked in
        // the order bluetooth connected, speakerphone on, else earpiece; without one it is a
        // toggle whose selected state mirrors the speakerphone.
        if (getSip().isAudioRouteActive())
            if (getSip().isAudioRouteConnected())
                speakerButton.setImageResource(R.drawable.call_bluetooth_selected);
            else if (getSip().isSpeakerphoneOn())
                speakerButton.setImageResource(R.drawable.call_speaker_selected);
            else
                speakerButton.setImageResource(R.drawable.call_earpiece);
        else
            speakerButton.setSelected(getSip().isSpeakerphoneOn());
        holdButton.setSelected(getSip().isCallOnHold());
        muteButton.setSelected(getSip().isMuted());
    }

    /**
     * Lazily caches the SIP client from MDService the first time both the service and its manager
     * exist, and returns null until then; synchronized because background threads such as
     * HangUpThread and AudioRouteThread also call it.
     */
    protected final synchronized ASipBase getSip() {
        if (sip == null && MDService.getInstance() != null
                && MDService.getInstance().getManager() != null)
            sip = (ASipBase) MDService.getInstance().getManager().getSipClient();
        return sip;
    }
}
