package com.renmeno.android.lib;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.sip.SipAudioCall;
import android.net.sip.SipErrorCode;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;

import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.mdc.voip.CallActivity;

import de.greenrobot.event.EventBus;

/**
 * The SIP client: registers the device's profile, places and takes audio calls, and carries the
 * in-call controls (mute, hold, speaker, answer) and the echo calibration.
 */
public final class SipPhone extends ASipBase {
	static final String INCOMING_CALL_ACTION = "com.renmeno.android.lib.SipPhone.INCOMING_CALL";

	private final SipManager sipManager;
	private SipProfile localProfile;
	private String user, password, domain;
	private volatile SipAudioCall call;
	private volatile boolean incoming;
	private int dialStatus;
	private AudioRecord recorder;
	private AudioTrack player;

	public SipPhone(Context context) {
		super(context);
		this.sipManager = SipManager.newInstance(context);
		IntentFilter routes = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		routes.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		routes.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(this.audioRoute, routes);
		context.registerReceiver(new IncomingCallReceiver(this), new IntentFilter(INCOMING_CALL_ACTION));
	}

	/** The account: user name, password and SIP domain. */
	public void setAccount(String user, String password, String domain) {
		this.user = user;
		this.password = password;
		this.domain = domain;
	}

	/** Registers the account; incoming calls come back as INCOMING_CALL_ACTION broadcasts. */
	public void open() {
		try {
			if (null != this.localProfile) {
				this.sipManager.close(this.localProfile.getUriString());
			}
			this.localProfile = new SipProfile.Builder(this.user, this.domain).setPassword(this.password).build();
			Intent intent = new Intent(INCOMING_CALL_ACTION).setPackage(this.context.getPackageName());
			this.sipManager.open(this.localProfile, PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_MUTABLE), new SipRegistrationHandler(this));
		} catch (Exception e) {
			Logger.warning("SipPhone.open", e);
		}
	}

	/**
	 * Calls the device id and waits for the network's answer: 1 ringing, 2 busy, 7 unknown id,
	 * 9 cancelled (cancelDial), 4 failed.
	 */
	public int dial(String remoteDei) {
		synchronized (this) {
			this.dialStatus = 0;
			this.incoming = false;
			setRemoteDei(remoteDei);
			try {
				this.call = this.sipManager.makeAudioCall(this.localProfile.getUriString(), "sip:" + remoteDei + "@" + this.domain, new SipCallListener(this), 30);
			} catch (Exception e) {
				Logger.warning("SipPhone.dial", e);
				this.dialStatus = 4;
			}
			long end = System.currentTimeMillis() + 30000;
			while (0 == this.dialStatus && System.currentTimeMillis() < end) {
				try {
					wait(end - System.currentTimeMillis());
				} catch (InterruptedException e) {
					break;
				}
			}
			if (0 == this.dialStatus) {
				this.dialStatus = 4;
			}
			if (1 != this.dialStatus) {
				endSipCall();
				setRemoteDei(null);
			}
			return this.dialStatus;
		}
	}

	public synchronized void cancelDial() {
		if (0 == this.dialStatus) {
			this.dialStatus = 9;
			notifyAll();
		}
	}

	public boolean isIncoming() {
		return this.incoming;
	}

	/** Ends the SIP call, then does ASipBase's end of call. */
	public void endCall(int reason) throws ApiException {
		endSipCall();
		super.endCall(reason);
	}

	private void endSipCall() {
		SipAudioCall c;
		synchronized (this) {
			c = this.call;
			this.call = null;
		}
		if (null != c) {
			try {
				c.endCall();
			} catch (Exception e) {
				Logger.warning("SipPhone.endCall", e);
			}
		}
	}

	/** An incoming call: rings unless a GSM call makes this device busy, then it is refused. */
	void takeCall(Intent intent) {
		SipAudioCall c;
		synchronized (this) {
			try {
				c = this.sipManager.takeAudioCall(intent, new SipCallListener(this));
			} catch (Exception e) {
				Logger.debug("SipPhone.takeCall " + e);
				return;
			}
			this.call = c;
			this.incoming = true;
		}
		if (2 == ring(c.getPeerProfile().getUserName())) {
			endSipCall();
		}
	}

	/** Answers the incoming call. */
	public boolean answerCall(String remoteNumber) {
		try {
			this.call.answerCall(30);
			return true;
		} catch (Exception e) {
			Logger.warning("SipPhone.answer", e);
			return false;
		}
	}

	private synchronized boolean isCurrent(SipAudioCall c) {
		return c == this.call;
	}

	synchronized void onRingingBack(SipAudioCall c) {
		if (c == this.call && 0 == this.dialStatus) {
			this.dialStatus = 1;
			notifyAll();
		}
	}

	/** Refused: busy while dialling, or the callee rejected the ringing call. */
	void onBusy(SipAudioCall c) {
		failed(c, 2, 2);
	}

	void onError(SipAudioCall c, int errorCode, String message) {
		Logger.warning("SipPhone call error " + errorCode + " " + message);
		failed(c, SipErrorCode.PEER_NOT_REACHABLE == errorCode ? 7 : 4, 4);
	}

	/** While dialling, the dial ends with dialStatus; after it, the call ends with reason. */
	private void failed(SipAudioCall c, int dialStatus, int reason) {
		synchronized (this) {
			if (c != this.call) {
				return;
			}
			if (0 == this.dialStatus) {
				this.dialStatus = dialStatus;
				notifyAll();
				return;
			}
		}
		end(reason);
	}

	/** Connected: tones stop, the ringing and calling screens close and the call screen opens. */
	void onEstablished(SipAudioCall c) {
		if (!isCurrent(c)) {
			return;
		}
		this.callStartTime = System.currentTimeMillis();
		stopRingtone();
		try {
			stopSound();
		} catch (ApiException e) {
		}
		this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		this.context.sendBroadcast(new Intent(ASipBase.class.getName()).putExtra("type", 1000));
		this.context.startActivity(new Intent(this.context, CallActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** The other side ended: a connected call is hung up (1), a ringing one was not answered (3). */
	void onEnded(SipAudioCall c) {
		if (isCurrent(c)) {
			end(0 != this.callStartTime ? 1 : 3);
		}
	}

	private void end(int reason) {
		try {
			endCall(reason);
		} catch (ApiException e) {
			Logger.warning("SipPhone.end", e);
		}
	}

	/** Toggles mute. */
	public void toggleMute() {
		SipAudioCall c = this.call;
		if (null != c) {
			c.toggleMute();
		}
	}

	/** Is muted. */
	public boolean isMuted() {
		SipAudioCall c = this.call;
		return null != c && c.isMuted();
	}

	/** Toggles hold. */
	public void toggleHold() {
		SipAudioCall c = this.call;
		if (null != c) {
			try {
				if (c.isOnHold()) {
					c.continueCall(30);
				} else {
					c.holdCall(30);
				}
			} catch (Exception e) {
				Logger.warning("SipPhone.hold", e);
			}
		}
	}

	/** Is on hold. */
	public boolean isCallOnHold() {
		return isOnHold();
	}

	public boolean isOnHold() {
		SipAudioCall c = this.call;
		return null != c && c.isOnHold();
	}

	/** Toggles the speakerphone. */
	public void toggleSpeakerphone() {
		this.audioManager.setSpeakerphoneOn(!this.audioManager.isSpeakerphoneOn());
	}

	public boolean isSpeakerphoneOn() {
		return this.audioManager.isSpeakerphoneOn();
	}

	/** The call information: both SIP addresses and the call time. */
	public String getCallInfo() {
		SipAudioCall c = this.call;
		return (null == this.localProfile ? "" : this.localProfile.getUriString())
				+ (null == c || null == c.getPeerProfile() ? "" : "\n" + c.getPeerProfile().getUriString())
				+ "\n" + getCallDuration();
	}

	public void startEchoCalibration() {
		new Thread("EchoCalibration") {
			@Override
			public void run() {
				EventBus.getDefault().post(calibrate());
			}
		}.start();
	}

	/**
	 * Plays a 100 ms tone on the voice stream while recording a second: a loud sample in the
	 * recording is the echo, which turns echo cancellation on; none turns it off. Not run during a
	 * call.
	 */
	private EchoCalibrationEvent calibrate() {
		if (null != this.call) {
			return new EchoCalibrationEvent(false, false, null);
		}
		int rate = 8000;
		try {
			finishEchoCalibration();
			short[] tone = new short[rate / 10];
			for (int i = 0; i < tone.length; i++) {
				tone[i] = (short) (Math.sin(2 * Math.PI * 1000 * i / rate) * 16000);
			}
			this.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 2 * rate));
			this.player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 2 * tone.length), AudioTrack.MODE_STREAM);
			this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			this.recorder.startRecording();
			this.player.play();
			this.player.write(tone, 0, tone.length);
			short[] heard = new short[rate];
			for (int n = 0; n < heard.length;) {
				int read = this.recorder.read(heard, n, heard.length - n);
				if (read <= 0) {
					throw new IllegalStateException("recording failed: " + read);
				}
				n += read;
			}
			this.recorder.stop();
			for (int i = 0; i < heard.length; i++) {
				if (Math.abs(heard[i]) > 4000) {
					setEchoCancellation(true);
					return new EchoCalibrationEvent(true, true, (i * 1000 / rate) + " ms");
				}
			}
			setEchoCancellation(false);
			return new EchoCalibrationEvent(true, true, null);
		} catch (Exception e) {
			Logger.warning("echo calibration", e);
			return new EchoCalibrationEvent(true, false, e.getMessage());
		}
	}

	/** Releases the calibration's recorder and player. */
	public synchronized void finishEchoCalibration() throws ApiException {
		if (null != this.recorder) {
			this.recorder.release();
			this.recorder = null;
		}
		if (null != this.player) {
			this.player.release();
			this.player = null;
			this.audioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}
}
