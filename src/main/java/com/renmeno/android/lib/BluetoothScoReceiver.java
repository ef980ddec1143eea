/*
 * Routes call audio over a Bluetooth headset's SCO link and reacts to system broadcasts about SCO
 * audio state, headset connections and the adapter state. onReceive tracks SCO audio in
 * scoConnected and, when a headset connects, binds the HEADSET profile proxy through
 * HeadsetServiceListener, which fills headset and headsetReady. startScoAudio depends on that
 * proxy: it finds a connected device with findConnectedHeadset, asks AudioManager to start SCO,
 * then polls isScoConnected, which also needs scoConnected to have been set by a broadcast. On a
 * headset disconnect the proxy is closed and the owner falls back to the speakerphone, and
 * connection changes are rebroadcast to the owner's context as status intents.
 */
package com.renmeno.android.lib;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.renmeno.location.Logger;

import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final class BluetoothScoReceiver extends BroadcastReceiver  {
	final ASipBase owner;
	/**
	 * Written by HeadsetServiceListener; null until the profile proxy connects, and while it is
	 * null findConnectedHeadset and isScoConnected both report false.
	 */
	BluetoothProfile headset;
	boolean headsetReady = false;
	private BluetoothProfile.ServiceListener profileListener;
	private BluetoothAdapter adapter;
	private AudioManager audioManager;
	/**
	 * scoConnected is written only by onReceive from SCO audio state broadcasts; the polling loops
	 * in startScoAudio and stopScoAudio read it to see when the link comes up or goes down.
	 */
	private boolean scoConnected, audioRouted = false;
	private BluetoothDevice device;
	
	public BluetoothScoReceiver(ASipBase owner)  {
		this.owner = owner;
		audioManager = (AudioManager) owner.context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	/**
	 * headsetReady is cleared first so the next CONNECTED broadcast binds a fresh proxy, and SCO
	 * audio is stopped before the proxy it depends on is closed.
	 */
	private void disconnectHeadset() {
		headsetReady = false;
		stopScoAudio();
		if (profileListener != null && headset != null) {
			adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
			profileListener = null;
		}
		device = null;
		owner.setSpeakerphone(true);
	}
	
	public final boolean startScoAudio() {
		if (adapter == null)
			adapter = BluetoothAdapter.getDefaultAdapter();
		
		// Needs an enabled adapter, off-call SCO support and a connected headset device;
		// findConnectedHeadset also sets device, which isScoConnected then checks.
		if (adapter != null && adapter.isEnabled() && audioManager != null && audioManager.isBluetoothScoAvailableOffCall() && findConnectedHeadset()) {
			if (audioManager != null && !audioManager.isBluetoothScoOn()) {
				audioManager.setBluetoothScoOn(true);
				audioManager.startBluetoothSco();
			}
			
			boolean result = isScoConnected();
			// Retries at most 5 times, 200 ms apart (about one second in all), requesting SCO
			// again each round; if the link is still down, false is returned.
			for (int i = 0; result == false && i < 5; i++) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
	
				if (audioManager != null) {
					audioManager.setBluetoothScoOn(true);
					audioManager.startBluetoothSco();
				}
				result = isScoConnected();
			}
			
			return result;
		} else
			return false;
	}
	
	public final boolean isScoConnected() {
		// All three must hold: a bound proxy, the chosen device connected on the HEADSET profile,
		// and SCO audio reported connected by a broadcast.
		return headset != null && headset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED && scoConnected;
	}
	
	public final boolean findConnectedHeadset() {
		if (adapter == null)
			adapter = BluetoothAdapter.getDefaultAdapter();
		
		if (adapter == null || !adapter.isEnabled() || !audioManager.isBluetoothScoAvailableOffCall())
			return false;
		
		boolean result = false;
		// Without a proxy the result stays false and device keeps its old value; otherwise device
		// is reset and becomes the first device reported connected, or stays null.
		if (headset != null) {
			List<BluetoothDevice> devices = headset.getConnectedDevices();
			device = null;
			for (BluetoothDevice d : devices) {
				if (headset.getConnectionState(d) == BluetoothProfile.STATE_CONNECTED) {
					device = d;
					result = true;
					break;
				}
			}
			
			if (Logger.isDebugEnabled())
				Logger.debug((result ? "Headset found, bluetooth audio route available" : "No headset found, bluetooth audio route unavailable"));
		}
		
		return result;
	}
	
	public final void stopScoAudio() {
		if (audioManager != null && audioManager.isBluetoothScoOn()) {
			audioManager.stopBluetoothSco();
			audioManager.setBluetoothScoOn(false);
			int i = 0;
			// Waits at most 10 × 200 ms = 2 s for the disconnect broadcast, repeating the stop
			// request each round, and returns whether or not it arrived.
			while (scoConnected && i < 10) {
				i++;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				
				audioManager.stopBluetoothSco();
				audioManager.setBluetoothScoOn(false);
			}			
		}
	}
	
	private void sendBluetoothStatus(boolean connected) {
		Intent intent = new Intent("com.renmeno.android.lib.ASipBase");					
		// Type 1003 with the bt_status flag tells receivers of the owner's action whether a
		// Bluetooth headset is usable.
		intent.putExtra("type", 1003);
		intent.putExtra("bt_status", connected);
		owner.context.sendBroadcast(intent);	
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				? AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED : AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
			// Intermediate states such as connecting are only logged and leave scoConnected
			// unchanged.
			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);
			if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED)
				scoConnected = true;
			else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
				scoConnected = false;
			else	
				Logger.debug("Bluetooth sco state " + state);
		} else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
			if (state == BluetoothProfile.STATE_DISCONNECTED) {
				disconnectHeadset();
				sendBluetoothStatus(false);					
			} else if (state == BluetoothProfile.STATE_CONNECTED) {
				// The proxy is bound only when not already ready, closing any earlier proxy before
				// registering a new listener; status true is still sent when binding is skipped or
				// fails.
				if (!headsetReady) {
					adapter = BluetoothAdapter.getDefaultAdapter();
					if (adapter.isEnabled()) {
						if (profileListener != null)
							adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
						
						profileListener = new HeadsetServiceListener(this);
						if (!adapter.getProfileProxy(owner.context, profileListener, BluetoothProfile.HEADSET))
							Logger.warning("Bluetooth getProfileProxy failed");
					} else
						Logger.info("Bluetooth interface disabled on device");
				}
				sendBluetoothStatus(true);					
			} else
				Logger.debug("onReceive Bluetooth state transition " + state);
		} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// Only switching the adapter off is reported; switching it on sends nothing here, the
			// later headset connection broadcast reports it.
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
				sendBluetoothStatus(false);					
		}
	}
}
