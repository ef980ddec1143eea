package com.renmeno.mdc.voip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.renmeno.android.lib.DeviceController;
import com.renmeno.android.lib.PlatformFactory;
import com.renmeno.android.lib.SipPhone;
import com.renmeno.android.lib.common.XmlDocumentParser;
import com.renmeno.contacts.Address;
import com.renmeno.contacts.CallLog;
import com.renmeno.contacts.CallLogInfo;
import com.renmeno.contacts.MessagingStore;
import com.renmeno.location.ContactList;
import com.renmeno.mdc.MDService;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.Device;
import com.renmeno.sync.ServerMessageHandler;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.ManagementServer;

/**
 * The hub built as MDService builds it for a device enrolled as "alice", whose SIP client
 * registers as the hub starts; and "bob", a SIP phone on the stand-in network that the tests drive.
 * The hub's server is not reachable; a stand-in server takes its push registration.
 */
public final class Line {
	public final Application app = RuntimeEnvironment.getApplication();
	public final ServerMessageHandler hub;
	private final ManagementServer push = ManagementServer.start(0, Files.createTempDirectory("standin").toFile());
	private ActivityController<CallActivity> callScreen;
	public final SipPhone sip;
	public final SipManager bob = SipManager.newInstance(app);
	public final List<Intent> bobRings = new Vector<>();
	public final List<String> bobEvents = new Vector<>();
	public SipAudioCall bobCall;
	final SipAudioCall.Listener bobListener = new SipAudioCall.Listener() {
		public void onRingingBack(SipAudioCall c) {
			bobEvents.add("ringing");
		}

		public void onCallEstablished(SipAudioCall c) {
			bobEvents.add("established");
		}

		public void onCallEnded(SipAudioCall c) {
			bobEvents.add("ended");
		}

		public void onCallBusy(SipAudioCall c) {
			bobEvents.add("busy");
		}

		public void onError(SipAudioCall c, int code, String message) {
			bobEvents.add("error");
		}
	};

	public final List<MediaPlayer> players = new Vector<>();

	public Line() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));
		MDService service = Robolectric.buildService(MDService.class).get();
		DeviceController connector = new DeviceController(service, app);
		PlatformFactory api = new PlatformFactory(app, connector);
		api.getCredentials().put("DEVICE_ID_STORAGE", "alice");
		api.getCredentials().put("PUSH_TOKEN_STORAGE", "token");
		hub = new ServerMessageHandler(connector, api,
				XmlDocumentParser.parseStream(new ByteArrayInputStream(("<config><server>http://127.0.0.1:1/</server>"
						+ "<pushServer>http://127.0.0.1:" + push.getPort() + "</pushServer></config>").getBytes())),
				null, "1.0", "Title", false);
		set("instance", service);
		set("manager", hub);
		sip = (SipPhone) hub.getSipClient();
		hub.start();
		await(hub::hasSipRegistration);
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				bobRings.add(i);
			}
		}, new IntentFilter("test.bob.RING"));
		bob.open(new SipProfile.Builder("bob", "127.0.0.1").build(), PendingIntent.getBroadcast(app, 7,
				new Intent("test.bob.RING").setPackage(app.getPackageName()), PendingIntent.FLAG_MUTABLE), null);
	}

	private static void set(String field, Object value) {
		ReflectionHelpers.setStaticField(MDService.class, field, value);
	}

	/** Bob is in the address book under that name. */
	public void addContact(String name) throws Exception {
		ContactList list = new ContactList();
		Address a = new Address();
		a.dei = "bob";
		a.displayName = name;
		a.email = "";
		list.add(a);
		ReflectionHelpers.<MessagingStore>getField(hub, "messagingStore").addContacts(list, 2, false);
	}

	/** Alice's phone calls bob, as the call button does; bob's phone rings and he takes the call. */
	public int aliceCallsBob() throws Exception {
		int status = hub.getCallStatus("bob");
		if (status == 1) {
			await(() -> !bobRings.isEmpty());
			bobCall = bob.takeAudioCall(bobRings.remove(0), bobListener);
		}
		return status;
	}

	/** Bob calls alice; her phone rings. */
	public void bobCallsAlice() throws Exception {
		bobEvents.clear();
		bobCall = bob.makeAudioCall("sip:bob@127.0.0.1", "sip:alice@127.0.0.1", bobListener, 30);
		await(() -> bobEvents.contains("busy") || sip.getRemoteDei() != null);
	}

	/** Alice calls bob, he answers: the connected-call screen as the app starts it. */
	public CallActivity connect() throws Exception {
		aliceCallsBob();
		bobCall.answerCall(30);
		Intent[] i = new Intent[1];
		await(() -> (i[0] = started(CallActivity.class)) != null);
		callScreen = Robolectric.buildActivity(CallActivity.class, i[0]).setup();
		return callScreen.get();
	}

	/** The notification of that id, or null. */
	public Notification notification(int id) {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
	}

	/** The started activity of that class, or null. */
	public Intent started(Class<?> c) {
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			if (c.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	/** The newest entry of the call log, once there is one for that remote id. */
	public CallLogInfo lastCall(String remote) throws Exception {
		CallLog[] log = new CallLog[1];
		await(() -> {
			try {
				Vector v = hub.getContainer().getHistory(false, true, -1, -1);
				log[0] = v.isEmpty() ? null : (CallLog) v.firstElement();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return log[0] != null && remote.equals(log[0].remoteDei);
		});
		return (CallLogInfo) log[0].calls.firstElement();
	}

	/** The tone or ringtone playing now: a raw resource id, 0 for the default ringtone, -1 for none. */
	public int playing() {
		for (MediaPlayer p : players) {
			if (p.isPlaying()) {
				DataSource d = shadowOf(p).getDataSource();
				for (int id : new int[] {R.raw.ringing, R.raw.busy}) {
					if (d.equals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id)))) {
						return id;
					}
				}
				return d.equals(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI)) ? 0 : -2;
			}
		}
		return -1;
	}

	/** Closes the call screen (its timers), ends what the hub started and bob's phone. */
	public void close() throws Exception {
		if (callScreen != null) {
			callScreen.destroy();
		}
		Device.stop(hub);
		push.stop();
		bob.close("sip:bob@127.0.0.1");
		set("instance", null);
		set("manager", null);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (threads of the app and the network run meanwhile). */
	public static void await(BooleanSupplier c) throws Exception {
		for (int i = 0; !c.getAsBoolean(); i++) {
			if (i == 3000) {
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(10);
		}
		idle();
	}
}
