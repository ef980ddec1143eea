/*
 * Base for a VoIP call manager that rings, plays call tones, routes audio to a Bluetooth SCO
 * headset when one is connected, and posts call notifications, while the abstract methods leave
 * the call engine to subclasses. It listens to the cellular call state: onCallStateChanged keeps
 * inCall current, which ring checks before it rings. The fields ringtonePlayer and soundPlayer are
 * created in ring and playSoundOnRoute and released in stopRingtone and stopSound. Audio focus is
 * requested at most once through requestAudioFocus and given back only in endCall.
 */
package com.renmeno.android.lib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import com.renmeno.clientAPI.Registry;
import com.renmeno.clientAPI.RegistryListener;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.mdc.communicator.CommunicatorTabs;
import com.renmeno.mdc.support.R;
import com.renmeno.mdc.voip.CallInActivity;
import com.renmeno.mdc.voip.CallingActivity;

import java.util.Date;

/**
 * Implements Registry and receives cellular call-state callbacks. Subclasses supply mute, hold,
 * speakerphone, answer and echo calibration.
 */
public abstract class ASipBase extends PhoneStateListener implements Registry {
	protected Context context;
	protected AudioManager audioManager;
	/**
	 * Stays null below API 11, so every use checks for null first.
	 */
	protected BluetoothScoReceiver audioRoute;
	protected RegistryListener callListener;

	private AdminRemovalHandler preferences;
	private MediaPlayer ringtonePlayer;
	private MediaPlayer soundPlayer;

	private String remoteDei = null;
	/**
	 * Milliseconds since the epoch, read by getCallDuration. It stays 0 unless a subclass sets it.
	 */
	protected long callStartTime = 0;
	/**
	 * True while the cellular phone is ringing or off hook, false when idle.
	 */
	private boolean inCall = false;
	/**
	 * Guards requestAudioFocus so focus is requested once, and lets endCall abandon focus only
	 * when it is held.
	 */
	private boolean hasAudioFocus = false;

	public ASipBase(Context context) {
		this.context = context;
		this.preferences = new AdminRemovalHandler(context);
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		setVoipTabEnabled(this.context, true);

		((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this, PhoneStateListener.LISTEN_CALL_STATE);

		// The SCO receiver is created only on API 11 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.audioRoute = new BluetoothScoReceiver(this);
		}

		// Clears an ongoing-call notification left over from before. showOngoingCallNotification
		// and endCall use the same id.
		cancelNotification(1040319983);
	}

	protected void finalize() {
		((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this, PhoneStateListener.LISTEN_NONE);
	}

	public final void setListener(RegistryListener listener) {
		this.callListener = listener;
	}

	/**
	 * Returns 2 when a cellular call is active and does nothing else. Otherwise it stores the
	 * number, vibrates, loops the default ringtone, opens CallInActivity and returns 1.
	 */
	public final int ring(String remoteNumber) {
		int rc;
		if (this.inCall) {
			if (Logger.isDebugEnabled()) Logger.debug("ASipBase.call: Device currently in a phone call");
			// busy
			rc = 2;
		} else {
			this.remoteDei = remoteNumber;

			// Vibration is skipped only in silent mode. A repeat index of 0 loops the pattern
			// until stopRingtone cancels it.
			if (this.audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
				Vibrator vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
				if (null != vibrator) {
					vibrator.vibrate(new long[] { 0, 500, 110, 500, 110, 450, 110, 200, 110,
							170, 40, 450, 110, 200, 110, 170, 40, 500 }, 0);
				}				
			}
			
			// The player is stored before prepare, so stopRingtone can release it even if setup
			// fails.
			this.ringtonePlayer = new MediaPlayer();
			try {
				requestAudioFocus();

				// With a SCO headset connected, the ringtone plays on the voice-call stream so it
				// reaches the headset. Otherwise it uses the ring stream.
				if (null != this.audioRoute && this.audioRoute.isScoConnected()) {
					this.audioRoute.startScoAudio();
					this.ringtonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				} else {
					this.ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);					
				}
				
				this.ringtonePlayer.setDataSource(this.context, Settings.System.DEFAULT_RINGTONE_URI);
				this.ringtonePlayer.prepare();
				this.ringtonePlayer.setLooping(true);
				this.ringtonePlayer.start();
			} catch (Exception error) {
				Logger.error("failed to play ringtone", error);
			}

			// The call screen opens even if the ringtone failed. NEW_TASK is needed whenever the
			// context is not an Activity.
			Intent intent = new Intent(this.context, CallInActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("BUNDLE_REMOTE_SH1_DEI", remoteNumber);
			this.context.startActivity(intent);

			// ringing
			rc = 1;
		}
		return rc;
	}

	/**
	 * Stops tones and vibration, gives back audio focus, and broadcasts type 1000. It then clears
	 * the ongoing notification and ends the call on an EndCallThread with the given reason.
	 */
	public void endCall(int reason) throws ApiException {
		stopSound();
		stopRingtone();
		if (this.hasAudioFocus) {
			this.audioManager.abandonAudioFocus(null);
			this.hasAudioFocus = false;
		}

		// The action is this class's name. Receivers tell events apart by the "type" extra (1000,
		// 1001, 1002).
		Intent intent = new Intent(ASipBase.class.getName());
		intent.putExtra("type", 1000);
		context.sendBroadcast(intent);

		cancelNotification(1040319983);
		new EndCallThread(this, reason).start();
	}

	public final void close() {
		setVoipTabEnabled(this.context, true);
	}

	public final void playSound(int event) {
		playSoundOnRoute(event, false);
	}

	/**
	 * Event 1 plays ringing, 2 plays busy and 3 plays ignore. Any other value only stops the
	 * current tone. With force true, the SCO headset is skipped even when connected, and the
	 * stream is ring when the speakerphone is on, otherwise voice-call.
	 */
	public final void playSoundOnRoute(int event, boolean force) {
		try {
			// Stopping first keeps at most one looping tone. It also resets the audio mode to
			// normal.
			stopSound();
		} catch (ApiException error) {
		}

		try {
			int resourceId;
			switch (event) {
			case 1:
				resourceId = R.raw.ringing;
				break;
			case 2:
				resourceId = R.raw.busy;
				break;
			case 3:
				resourceId = R.raw.ignore;
				break;
			default:
				resourceId = -1;
			}

			if (-1 != resourceId) {
				requestAudioFocus();
				this.soundPlayer = new MediaPlayer();
				if (null != this.audioRoute && this.audioRoute.isScoConnected() && !force) {
					this.audioRoute.startScoAudio();
					this.soundPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				} else {
					if (isSpeakerphoneOn()) {
						this.soundPlayer.setAudioStreamType(AudioManager.STREAM_RING);
					} else {
						this.soundPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
					}
				}

				this.soundPlayer.setDataSource(context, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resourceId));
				this.soundPlayer.prepare();
				// The tone loops until stopSound or the next playSoundOnRoute.
				this.soundPlayer.setLooping(true);
				this.soundPlayer.start();
			}
		} catch (Exception e) {
			Logger.warning("playSound", e);
		}
	}

	/**
	 * Resets the audio mode even when no tone is playing. Errors from stop and release are
	 * swallowed, so the field is always cleared.
	 */
	public final void stopSound() throws ApiException {
		this.audioManager.setMode(AudioManager.MODE_NORMAL);
		if (null != this.soundPlayer) {
			try {
				this.soundPlayer.stop();
			} catch (Exception error) {
			}
			try {
				this.soundPlayer.release();
			} catch (Exception error) {
			}
		}
		this.soundPlayer = null;
	}

	/**
	 * Tapping the notification opens CommunicatorTabs showing the call log, with its parent stack
	 * behind it. A fixed id means a new missed call replaces the previous notification.
	 */
	public final void notifyMissedCall(String title, String msg) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notification_missed_call).setContentTitle(title).setContentText(msg).setAutoCancel(true);

		Intent resultIntent = new Intent(context, CommunicatorTabs.class);
		resultIntent.putExtra("BUNDLE_SHOW_CALLLOG", true);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(CommunicatorTabs.class);
		stackBuilder.addNextIntent(resultIntent);

		// With FLAG_UPDATE_CURRENT, an existing pending intent for request code 0 takes the new
		// extras.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1900742675, mBuilder.build());
	}

	public final void cancelNotification(int id) {
		((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			this.inCall = false;
			break;

		case TelephonyManager.CALL_STATE_RINGING:
			this.inCall = true;
			break;

		case TelephonyManager.CALL_STATE_OFFHOOK:
			this.inCall = true;
			// toggleHold flips the state, so the check keeps a held VoIP call from resuming when a
			// cellular call goes off hook.
			if (!isCallOnHold()) {
				toggleHold();
			}
			break;
		}
	}

	public static float getDefaultGain() {
		return 0;
	}

	/**
	 * Enables or disables the VoipTabs component by name. DONT_KILL_APP keeps the process running.
	 */
	public static void setVoipTabEnabled(Context context, boolean enabled) {
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getPackageName(), "com.renmeno.mdc.voip.VoipTabs"), enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	public static void doNothing() {
	}

	public abstract boolean isMuted();

	public abstract boolean isCallOnHold();

	public abstract boolean isOnHold();

	public abstract String getCallInfo();

	public abstract void toggleMute();

	public abstract void toggleSpeakerphone();

	public abstract void toggleHold();

	public abstract boolean isSpeakerphoneOn();

	public abstract boolean answerCall(String remoteNumber);

	public abstract void startEchoCalibration();

	public abstract void finishEchoCalibration() throws ApiException;

	/** Posted on EventBus when an echo calibration ends; not completed means it could not run. */
	public static final class EchoCalibrationEvent {
		/**
		 * completed is false when the calibration could not run. succeeded is its result when it
		 * did run.
		 */
		public final boolean completed, succeeded;
		public final String detail;

		public EchoCalibrationEvent(boolean completed, boolean succeeded, String detail) {
			this.completed = completed;
			this.succeeded = succeeded;
			this.detail = detail;
		}
	}

	public final String getRemoteDei() {
		return this.remoteDei;
	}

	public final void setRemoteDei(String remoteDei) {
		this.remoteDei = remoteDei;
	}

	/**
	 * Whole seconds since callStartTime. For example, 75000 ms becomes 75 s, which formats as
	 * "01:15".
	 */
	public final String getCallDuration() {
		return DateUtils.formatElapsedTime((new Date().getTime() - this.callStartTime) / 1000);
	}

	/**
	 * Ends the call with reason 6. An ApiException is logged, not thrown.
	 */
	public final void rejectCall() {
		try {
			endCall(6);
		} catch (ApiException error) {
			Logger.warning("rejectCall hangUp", error);
		}
	}

	public final void adjustVolume(int direction) {
		// A negative direction lowers the voice-call volume, while zero or positive raises it. The
		// system volume UI is shown.
		this.audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, direction < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	}

	/**
	 * Asks whether a headset is present, whereas isAudioRouteConnected asks whether the SCO link
	 * is up.
	 */
	public final boolean isAudioRouteActive() {
		return null != this.audioRoute && this.audioRoute.findConnectedHeadset();
	}

	public final void setSpeakerphone(boolean on) {
		if (null != this.audioRoute) {
			// SCO audio is stopped first, so the sound leaves the headset. Speakerphone is toggled
			// only when it differs from the request, because toggleSpeakerphone flips it.
			this.audioRoute.stopScoAudio();
		}
		if (on != isSpeakerphoneOn()) {
			toggleSpeakerphone();
		}
	}

	public final void startAudioRoute() {
		if (null != this.audioRoute) {
			// Broadcasts type 1001 before and 1002 after starting SCO audio, so receivers can
			// bracket the switch.
			this.context.sendBroadcast(new Intent(ASipBase.class.getName()).putExtra("type", 1001));
			this.audioRoute.startScoAudio();
			this.context.sendBroadcast(new Intent(ASipBase.class.getName()).putExtra("type", 1002));
		}
	}

	public final boolean isAudioRouteConnected() {
		return null != this.audioRoute && this.audioRoute.isScoConnected();
	}

	/**
	 * Unlike ring, this sets no NEW_TASK flag on the intent.
	 */
	public static void showCallingScreen(Context context, String number, int status) {
		Intent intent = new Intent(context, CallingActivity.class);
		intent.putExtra("BUNDLE_REMOTE_DEI", number);
		intent.putExtra("BUNDLE_STATUS", status);
		context.startActivity(intent);
	}

	/**
	 * Posts an ongoing notification that cannot be swiped away. It shows a chronometer only when
	 * connected and uses the same id the constructor and endCall cancel.
	 */
	public final void showOngoingCallNotification(String title, String message, PendingIntent callIntent, boolean isConnected) {
		NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
		builder.setContentTitle(title).setContentText(message).setSmallIcon(R.drawable.notification_phone_icon);
		builder.setAutoCancel(false);
		builder.setOngoing(true);
		builder.setUsesChronometer(isConnected);
		builder.setContentIntent(callIntent);
		nm.notify(1040319983, builder.build());
	}

	public final void setEchoCancellation(boolean useEchoCancellation) {
		this.preferences.setBoolean("ECHO_CANCELLATION_STORAGE", useEchoCancellation);
	}

	public final boolean isEchoCancellation() {
		// Echo cancellation is on by default until set otherwise.
		return this.preferences.getBoolean("ECHO_CANCELLATION_STORAGE", true);
	}

	/**
	 * Also cancels vibration. Without a SCO link, setSpeakerphone(isSpeakerphoneOn()) stops SCO
	 * audio and leaves the speakerphone as it is.
	 */
	protected final void stopRingtone() {
		this.audioManager.setMode(AudioManager.MODE_NORMAL);
		if (null != this.ringtonePlayer) {
			try {
				this.ringtonePlayer.stop();
			} catch (Exception error) {
			}
			try {
				this.ringtonePlayer.release();
			} catch (Exception error) {
			}
		}
		this.ringtonePlayer = null;
		Vibrator vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
		if (null != vibrator) {
			vibrator.cancel();
		}
        if (null != this.audioRoute) {
        	if (!this.audioRoute.isScoConnected()) setSpeakerphone(isSpeakerphoneOn());
        }
	}
	
	/**
	 * Requests transient focus on the voice-call stream. If it is denied, the flag stays false and
	 * the next call tries again.
	 */
	private void requestAudioFocus() {
		if (!this.hasAudioFocus) {
			if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)) {
				this.hasAudioFocus = true;
			}
		}
	}
}
