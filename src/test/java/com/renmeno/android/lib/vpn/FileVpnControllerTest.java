package com.renmeno.android.lib.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.vpn.IVpnService;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.renmeno.android.lib.PlatformFactory;
import com.renmeno.clientAPI.Profile;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileVpnControllerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Object> events = new ArrayList<>();

	/** The device's VPN service: accepts a connect when it has a password and reports the state. */
	private void vpnService() {
		IVpnService.Stub service = new IVpnService.Stub() {
			public boolean connect(Parcelable profile, String username, String password) {
				events.add("connect " + ((AVpnProfile) profile).host + " " + username + " " + password);
				if (password.isEmpty())
					return false;
				app.sendBroadcast(new Intent("vpn.connectivity").putExtra("connection_state", State.CONNECTED));
				return true;
			}

			public void disconnect() {
				events.add("disconnect");
			}
		};
		ComponentName cn = new ComponentName("com.android.server.vpn", "VpnService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
		shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter("android.net.vpn.SERVICE"));
		Intent intent = new Intent("android.net.vpn.SERVICE").setPackage(cn.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, cn, service);
	}

	private VpnController controller() {
		VpnController c = (VpnController) new PlatformFactory(app, null).getBackupManager();
		c.setListener(new VpnControllerListener() {
			public void onError(int result) { events.add(result); }
			public void onConnectionStateChanged(State s) { events.add(s); }
		});
		return c;
	}

	private static Profile profile(int type) {
		Profile p = new Profile();
		p.port = type;
		p.host = "vpn.example";
		p.username = "ann";
		p.certPath = "psk";
		p.displayName = "Office";
		return p;
	}

	@Test
	public void keepsProfilesInFilesAndConnectsAndDisconnectsThem() throws Exception {
		vpnService();
		Profile added = new PlatformFactory(app, null).getBackupManager().find(profile(1));
		VpnController controller = controller();
		AVpnProfile loaded = (AVpnProfile) controller.getProfiles().get(0);
		assertEquals(added.title, loaded.title);
		assertEquals("PPTP", loaded.getTypeLabel());

		controller.activateProfile(loaded, "ann", "pw");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(loaded.active);
		controller.deactivateProfile(loaded);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(loaded.active);
		assertEquals(List.of("connect vpn.example ann pw", State.CONNECTED, "disconnect"), events);

		controller.restore(loaded);
		assertTrue(controller().getProfiles().isEmpty());
	}

	@Test
	public void noVpnServiceARefusedConnectOrAnErrorBroadcastReachTheListener() throws Exception {
		VpnController controller = controller();
		Profile p = controller.find(profile(2));
		controller.activateProfile(p, "ann", "pw");
		vpnService();
		controller.activateProfile(p, "ann", "");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(p.active);
		app.sendBroadcast(new Intent("vpn.connectivity").putExtra("err", 51));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(1000, "connect vpn.example ann ", 1000, 51), events);
	}

	@Test
	public void aProfileComesBackFromItsParcelAsItsType() {
		AL2TPProfile sent = new AL2TPProfile(profile(2));
		sent.title = "7";
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AL2TPProfile got = (AL2TPProfile) AVpnProfile.CREATOR.createFromParcel(parcel);
		assertTrue(got.hasPresharedKey);
		assertEquals("7 vpn.example ann psk Office", got.title + " " + got.host + " " + got.username + " " + got.certPath + " " + got.displayName);
	}
}
