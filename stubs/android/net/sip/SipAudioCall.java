// Stand-in for android.net.sip (gone from the Android API the app is built against): one side of
// an audio call on the in-process SIP network of SipManager.
package android.net.sip;

public class SipAudioCall {
	public static class Listener {
		public void onRingingBack(SipAudioCall call) {
		}

		public void onCallEstablished(SipAudioCall call) {
		}

		public void onCallEnded(SipAudioCall call) {
		}

		public void onCallBusy(SipAudioCall call) {
		}

		public void onError(SipAudioCall call, int errorCode, String errorMessage) {
		}
	}

	final SipManager manager;
	private final boolean incoming;
	SipAudioCall peer;
	SipProfile peerProfile;
	boolean ended;
	private boolean inCall;
	private volatile Listener listener;
	private volatile boolean onHold, muted;

	SipAudioCall(SipManager manager, boolean incoming) {
		this.manager = manager;
		this.incoming = incoming;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	Listener listener() {
		Listener l = listener;
		return l != null ? l : new Listener();
	}

	public SipProfile getPeerProfile() {
		return peerProfile;
	}

	public void answerCall(int timeout) throws SipException {
		final SipAudioCall other;
		synchronized (SipManager.NETWORK) {
			if (ended || inCall || !incoming) {
				throw new SipException("no call to answer");
			}
			inCall = true;
			peer.inCall = true;
			other = peer;
		}
		SipManager.post(() -> {
			other.listener().onCallEstablished(other);
			listener().onCallEstablished(this);
		});
	}

	/** Ends the call on both sides; refusing a call that rings here reports busy to the caller. */
	public void endCall() throws SipException {
		final SipAudioCall other;
		final boolean refused;
		synchronized (SipManager.NETWORK) {
			if (ended) {
				return;
			}
			other = peer;
			refused = incoming && !inCall;
			end();
			if (other != null) {
				other.end();
			}
		}
		SipManager.post(() -> {
			if (other != null) {
				if (refused) {
					other.listener().onCallBusy(other);
				} else {
					other.listener().onCallEnded(other);
				}
			}
			listener().onCallEnded(this);
		});
	}

	void end() {
		ended = true;
		inCall = false;
		manager.calls.remove(this);
		manager.offers.values().remove(this);
	}

	public void holdCall(int timeout) throws SipException {
		hold(true);
	}

	public void continueCall(int timeout) throws SipException {
		hold(false);
	}

	private void hold(boolean hold) throws SipException {
		synchronized (SipManager.NETWORK) {
			if (!inCall) {
				throw new SipException("not in a call");
			}
		}
		onHold = hold;
	}

	public boolean isOnHold() {
		return onHold;
	}

	public void toggleMute() {
		muted = !muted;
	}

	public boolean isMuted() {
		return muted;
	}
}
