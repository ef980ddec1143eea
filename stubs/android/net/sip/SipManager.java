// Stand-in for android.net.sip (gone from the Android API the app is built against), with the SIP
// network in this process: opened profiles are registered by URI, calls between them go through
// one network thread, and an incoming call is announced through the callee's PendingIntent.
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SipManager {
	public static final String EXTRA_CALL_ID = "android:sipCallID";

	/** The registered profiles by URI; also the lock of all call state. */
	static final Map<String, SipManager> NETWORK = new HashMap<>();
	private static final ExecutorService WIRE = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "sip-network");
		t.setDaemon(true);
		return t;
	});
	private static int lastCallId;

	private final Context context;
	private SipProfile profile;
	private PendingIntent incomingCall;
	final Map<String, SipAudioCall> offers = new HashMap<>();
	final Set<SipAudioCall> calls = new HashSet<>();

	private SipManager(Context context) {
		this.context = context;
	}

	public static SipManager newInstance(Context context) {
		return new SipManager(context);
	}

	public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
			final SipRegistrationListener listener) throws SipException {
		final String uri = localProfile.getUriString();
		synchronized (NETWORK) {
			profile = localProfile;
			incomingCall = incomingCallPendingIntent;
			NETWORK.put(uri, this);
		}
		if (listener != null) {
			post(() -> {
				listener.onRegistering(uri);
				listener.onRegistrationDone(uri, System.currentTimeMillis() + 3600000L);
			});
		}
	}

	public void close(String localProfileUri) throws SipException {
		synchronized (NETWORK) {
			if (NETWORK.get(localProfileUri) == this) {
				NETWORK.remove(localProfileUri);
			}
		}
	}

	public SipAudioCall makeAudioCall(String localProfileUri, final String peerProfileUri,
			SipAudioCall.Listener listener, int timeout) throws SipException {
		final SipAudioCall call;
		synchronized (NETWORK) {
			if (profile == null || !profile.getUriString().equals(localProfileUri)) {
				throw new SipException(localProfileUri + " is not opened");
			}
			call = new SipAudioCall(this, false);
			calls.add(call);
		}
		call.setListener(listener);
		post(() -> invite(call, peerProfileUri));
		return call;
	}

	public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener)
			throws SipException {
		SipAudioCall call;
		synchronized (NETWORK) {
			call = offers.remove(incomingCallIntent.getStringExtra(EXTRA_CALL_ID));
		}
		if (call == null) {
			throw new SipException("no incoming call " + incomingCallIntent.getStringExtra(EXTRA_CALL_ID));
		}
		call.setListener(listener);
		return call;
	}

	/** The peer's device gets the call and rings; an unknown peer or one in a call refuses it. */
	private static void invite(SipAudioCall call, String peerUri) {
		SipManager peer;
		SipAudioCall in = null;
		String id = null;
		synchronized (NETWORK) {
			if (call.ended) {
				return;
			}
			peer = NETWORK.get(peerUri);
			if (peer != null && peer.calls.isEmpty()) {
				in = new SipAudioCall(peer, true);
				in.peer = call;
				call.peer = in;
				in.peerProfile = call.manager.profile;
				call.peerProfile = peer.profile;
				id = String.valueOf(++lastCallId);
				peer.offers.put(id, in);
				peer.calls.add(in);
			} else {
				call.end();
			}
		}
		if (peer == null) {
			call.listener().onError(call, SipErrorCode.PEER_NOT_REACHABLE, peerUri + " is not registered");
		} else if (in == null) {
			call.listener().onCallBusy(call);
		} else {
			call.listener().onRingingBack(call);
			try {
				peer.incomingCall.send(peer.context, 0, new Intent().putExtra(EXTRA_CALL_ID, id));
			} catch (PendingIntent.CanceledException e) {
				synchronized (NETWORK) {
					in.end();
					call.end();
				}
				call.listener().onError(call, SipErrorCode.PEER_NOT_REACHABLE, e.toString());
			}
		}
	}

	static void post(Runnable r) {
		WIRE.execute(r);
	}
}
