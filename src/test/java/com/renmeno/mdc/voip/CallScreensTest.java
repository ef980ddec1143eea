package com.renmeno.mdc.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmeno.android.lib.ASipBase;
import com.renmeno.contacts.CallLogInfo;
import com.renmeno.mdc.support.R;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The call screens over the hub's SIP client, with bob's phone on the other end. */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {
	private Line line;
	private final List<ASipBase.EchoCalibrationEvent> results = new Vector<>();

	public void onEvent(ASipBase.EchoCalibrationEvent e) {
		results.add(e);
	}

	@Before
	public void setUp() throws Exception {
		line = new Line();
	}

	@After
	public void tearDown() throws Exception {
		line.close();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int icon(ImageButton b) {
		return shadowOf(b.getDrawable()).getCreatedFromResId();
	}

	private void broadcast(int type, boolean bt) {
		line.app.sendBroadcast(new Intent(ASipBase.class.getName()).putExtra("type", type).putExtra("bt_status", bt));
		Line.idle();
	}

	@Test
	public void callingScreenRingsUntilHungUp() throws Exception {
		line.addContact("Bob");
		assertEquals(1, line.aliceCallsBob());
		line.hub.prepareCall();
		ASipBase.showCallingScreen(Robolectric.setupActivity(android.app.Activity.class), "bob", 1);
		CallingActivity screen = Robolectric.buildActivity(CallingActivity.class, line.started(CallingActivity.class)).setup().get();
		assertEquals("Bob", text(screen, R.id.callID));
		assertEquals(R.raw.ringing, line.playing());
		assertNotNull(line.notification(1040319983));
		screen.findViewById(R.id.disconnectButton).performClick();
		assertTrue(screen.isFinishing());
		Line.await(() -> line.bobEvents.contains("ended"));
		assertEquals(3, line.lastCall("bob").endState);
		assertNull(line.notification(1040319983));
		assertEquals(-1, line.playing());
	}

	@Test
	public void busyScreenLogsABusyCall() throws Exception {
		ASipBase.showCallingScreen(Robolectric.setupActivity(android.app.Activity.class), "bob", 2);
		CallingActivity screen = Robolectric.buildActivity(CallingActivity.class, line.started(CallingActivity.class)).setup().get();
		assertEquals(R.raw.busy, line.playing());
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		CallLogInfo call = line.lastCall("bob");
		assertEquals(1, call.callInitiator);
		assertEquals(2, call.endState);
	}

	@Test
	public void incomingCallRingsAndIsAnswered() throws Exception {
		line.bobCallsAlice();
		Vibrator vibrator = line.app.getSystemService(Vibrator.class);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(0, line.playing());
		Intent ring = line.started(CallInActivity.class);
		assertEquals("bob", ring.getStringExtra("BUNDLE_REMOTE_SH1_DEI"));
		CallInActivity screen = Robolectric.buildActivity(CallInActivity.class, ring).setup().get();
		assertNotNull(line.notification(1040319983));
		screen.findViewById(R.id.amswerButton).performClick();
		Line.await(() -> line.started(CallActivity.class) != null);
		assertTrue(line.bobEvents.contains("established") && screen.isFinishing());
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals(-1, line.playing());
	}

	@Test
	public void connectedCallScreenCountsAndHangsUp() throws Exception {
		CallActivity screen = line.connect();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Line.await(() -> screen.connectingDialog == null);
		assertTrue(text(screen, R.id.callTime).matches("00:0\\d"));
		screen.contactImageView.performClick();
		screen.contactImageView.performClick();
		Line.await(() -> screen.infoDialog.detailView.getText().toString().startsWith("sip:alice@127.0.0.1\nsip:bob@"));
		screen.infoDialog.dialog.dismiss();
		Thread tick = new Thread(new InfoTimerTask((InfoClickListener) shadowOf(screen.contactImageView).getOnClickListener()));
		tick.start();
		tick.join();
		Line.idle();
		assertNull(screen.infoDialog);
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		screen.disconnectButton.performClick();
		Line.await(() -> line.bobEvents.contains("ended") && screen.isFinishing());
		assertEquals(1, line.lastCall("bob").endState);
	}

	@Test
	public void inCallControlsAndCallBroadcasts() throws Exception {
		CallActivity screen = line.connect();
		screen.speakerButton.performClick();
		screen.holdButton.performClick();
		screen.muteButton.performClick();
		assertTrue(line.sip.isSpeakerphoneOn() && line.sip.isCallOnHold() && line.sip.isMuted());
		broadcast(1001, false);
		assertTrue(screen.progressDialog.isShowing());
		broadcast(1002, false);
		assertNull(screen.progressDialog);
		assertEquals("Audio switched", ShadowToast.getTextOfLatestToast());
		broadcast(1003, true);
		assertEquals(R.drawable.call_bluetooth_selected, icon(screen.speakerButton));
	}

	@Test
	public void headsetRouteChoice() throws Exception {
		CallActivity screen = line.connect();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		shadowOf(line.app.getSystemService(AudioManager.class)).setIsBluetoothScoAvailableOffCall(true);
		Intent state = new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		line.app.sendBroadcast(state.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothProfile.STATE_CONNECTED));
		Line.idle();
		assertEquals(R.drawable.call_bluetooth_selected, icon(screen.speakerButton));

		screen.speakerButton.performClick();
		LinearLayout routes = (LinearLayout) shadowOf(line.app).getLatestPopupWindow().getContentView();
		routes.getChildAt(1).performClick();
		assertEquals(R.drawable.call_speaker_selected, icon(screen.speakerButton));
		Line.await(() -> line.sip.isSpeakerphoneOn());
		screen.speakerButton.performClick();
		routes.getChildAt(2).performClick();
		Line.await(() -> !line.sip.isSpeakerphoneOn());
		assertEquals(R.drawable.call_earpiece, icon(screen.speakerButton));

		line.app.sendBroadcast(state.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothProfile.STATE_DISCONNECTED));
		Line.idle();
		assertEquals(R.drawable.call_speaker, icon(screen.speakerButton));
		assertTrue(line.sip.isSpeakerphoneOn() && screen.speakerButton.isSelected());
	}

	@Test
	public void rejectedAndMissedCalls() throws Exception {
		line.bobCallsAlice();
		CallInActivity screen = Robolectric.buildActivity(CallInActivity.class, line.started(CallInActivity.class)).setup().get();
		screen.findViewById(R.id.disconnectButton).performClick();
		Line.await(() -> line.bobEvents.contains("busy"));
		assertEquals(2, line.lastCall("bob").endState);
		assertNull(line.notification(1900742675));

		line.bobCallsAlice();
		line.bobCall.endCall();
		Line.await(() -> line.notification(1900742675) != null);
		assertEquals(1, line.hub.getContainer().getMissedCallCount());
		CallLogInfo call = line.lastCall("bob");
		assertEquals(2, call.callInitiator);
		assertEquals(3, call.endState);
	}

	@Test
	public void echoCalibrationFindsTheEcho() throws Exception {
		EventBus.getDefault().register(this);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int at;

			public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, at++) {
					a[offset + i] = (short) (at >= 400 && at < 480 ? 9000 : 0);
				}
				return size;
			}
		});
		line.sip.setEchoCancellation(false);
		line.sip.startEchoCalibration();
		Line.await(() -> results.size() == 1);
		assertTrue(results.get(0).completed && results.get(0).succeeded);
		assertEquals("50 ms", results.get(0).detail);
		assertTrue(line.sip.isEchoCancellation());
		line.sip.finishEchoCalibration();
		assertEquals(AudioManager.MODE_NORMAL, line.app.getSystemService(AudioManager.class).getMode());

		line.connect();
		line.sip.startEchoCalibration();
		Line.await(() -> results.size() == 2);
		assertFalse(results.get(1).completed);
		EventBus.getDefault().unregister(this);
	}
}
