package com.renmeno.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.telephony.TelephonyManager;

import com.renmeno.contacts.CallLogInfo;
import com.renmeno.mdc.voip.CallActivity;
import com.renmeno.mdc.voip.CallInActivity;
import com.renmeno.mdc.voip.Line;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** The hub's SIP client: registration, set-up codes, in-call state, call log, GSM calls. */
@RunWith(RobolectricTestRunner.class)
public class SipPhoneTest {
	private Line line;

	@Before
	public void setUp() throws Exception {
		line = new Line();
	}

	@After
	public void tearDown() throws Exception {
		line.close();
	}

	@Test
	public void registersAsTheHubStartsAndCallsIntoTheCallLog() throws Exception {
		assertTrue(line.hub.isCallAvailable());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, line.app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(line.app, "com.renmeno.mdc.voip.VoipTabs")));
		assertEquals(1, line.aliceCallsBob());
		line.bobCall.answerCall(30);
		Line.await(() -> line.started(CallActivity.class) != null);
		SipPhone sip = line.sip;
		assertTrue(sip.getCallDuration().matches("00:0\\d"));
		sip.toggleMute();
		sip.toggleHold();
		sip.toggleSpeakerphone();
		assertTrue(sip.isMuted() && sip.isCallOnHold() && sip.isSpeakerphoneOn());
		assertTrue(sip.getCallInfo().startsWith("sip:alice@127.0.0.1\nsip:bob@127.0.0.1\n"));
		sip.endCall(1);
		Line.await(() -> line.bobEvents.contains("ended"));
		CallLogInfo call = line.lastCall("bob");
		assertEquals(1, call.callInitiator);
		assertEquals(1, call.endState);
	}

	@Test
	public void setUpCodesUnknownBusyAndCancelled() throws Exception {
		assertEquals(7, line.hub.getCallStatus("nobody"));

		SipManager carol = SipManager.newInstance(line.app);
		carol.open(new SipProfile.Builder("carol", "127.0.0.1").build(),
				PendingIntent.getBroadcast(line.app, 8, new Intent("test.carol"), PendingIntent.FLAG_MUTABLE), null);
		carol.makeAudioCall("sip:carol@127.0.0.1", "sip:bob@127.0.0.1", null, 30);
		Line.await(() -> line.bobRings.size() == 1);
		assertEquals(2, line.hub.getCallStatus("bob"));

		// the network thread is held while alice dials, so only the cancel can answer
		CountDownLatch held = new CountDownLatch(1);
		carol.makeAudioCall("sip:carol@127.0.0.1", "sip:nobody@127.0.0.1", new SipAudioCall.Listener() {
			public void onError(SipAudioCall c, int code, String message) {
				try {
					held.await();
				} catch (InterruptedException e) {
				}
			}
		}, 30);
		FutureTask<Integer> dial = new FutureTask<>(() -> line.hub.getCallStatus("dave"));
		new Thread(dial).start();
		while (!dial.isDone()) {
			line.hub.handleCommunicatorAction();
			Thread.sleep(10);
		}
		held.countDown();
		assertEquals(9, (int) dial.get());
		carol.close("sip:carol@127.0.0.1");
	}

	@Test
	public void withoutBluetoothTheAudioRouteStaysOff() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		line.sip.startAudioRoute();
		assertFalse(line.sip.isAudioRouteConnected());
	}

	@Test
	public void gsmCallMakesTheDeviceBusyAndHoldsTheSipCall() throws Exception {
		TelephonyManager telephony = line.app.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Line.idle();
		line.bobCallsAlice();
		Line.await(() -> line.bobEvents.contains("busy"));
		assertNull(line.started(CallInActivity.class));

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Line.idle();
		line.bobCallsAlice();
		assertNotNull(line.started(CallInActivity.class));
		assertTrue(line.sip.answerCall("bob"));
		Line.await(() -> line.bobEvents.contains("established"));
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Line.idle();
		assertTrue(line.sip.isCallOnHold());
		line.bobCall.endCall();
		CallLogInfo call = line.lastCall("bob");
		assertEquals(2, call.callInitiator);
		assertEquals(1, call.endState);
	}
}
