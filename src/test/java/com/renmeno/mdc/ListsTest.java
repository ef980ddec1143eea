package com.renmeno.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.vpn.IVpnService;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renmeno.android.lib.vpn.State;
import com.renmeno.clientAPI.Profile;
import com.renmeno.mdc.support.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: the lists of the main screen, filled from what the server sent. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	private App a;

	@Before
	public void setUp() throws Exception {
		a = new App();
		a.enrolled();
	}

	@After
	public void tearDown() throws Exception {
		a.close();
	}

	private ListViewActivity open(int type) {
		ListViewActivity l = Robolectric.buildActivity(ListViewActivity.class,
				new Intent(a.app, ListViewActivity.class).putExtra("type", type)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return l;
	}

	private static View row(ListViewActivity l, int i) {
		ListView list = l.getListView();
		shadowOf(list).populateItems();
		return list.getChildAt(i);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void appListsAndHistoryShowWhatTheServerSent() throws Exception {
		PackageInfo p = new PackageInfo();
		p.packageName = "com.game";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = "com.game";
		shadowOf(a.app.getPackageManager()).installPackage(p);
		a.command("<whitelist><applications><application><id>com.office</id><name>Office</name>"
				+ "<url>http://127.0.0.1:" + a.server.getPort() + "/?id=office.apk</url></application></applications></whitelist>");
		a.command("<blacklist><applications><application><id>com.game</id><name>Game</name></application></applications></blacklist>");

		ListViewActivity white = open(3);
		assertEquals("Required apps", white.getTitle().toString());
		View office = row(white, 0);
		assertEquals("Office", text(office, R.id.historyRowtextView));
		office.performClick();
		assertNotNull(ShadowDialog.getLatestDialog());
		App.await(() -> !ShadowDialog.getLatestDialog().isShowing());

		assertEquals("Game", text(row(open(4), 0), R.id.historyRowtextView));

		ListViewActivity history = open(6);
		assertEquals(3, history.getListAdapter().getCount());
		row(history, 0).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void vpnProfilesAskForCredentialsThenConnectAndDisconnect() throws Exception {
		List<String> calls = new ArrayList<>();
		IVpnService.Stub service = new IVpnService.Stub() {
			public boolean connect(Parcelable profile, String username, String password) {
				calls.add("connect " + username + " " + password);
				a.app.sendBroadcast(new Intent("vpn.connectivity").putExtra("connection_state", State.CONNECTED.name()));
				return true;
			}

			public void disconnect() {
				calls.add("disconnect");
				a.app.sendBroadcast(new Intent("vpn.connectivity").putExtra("connection_state", State.IDLE.name()));
			}
		};
		ComponentName cn = new ComponentName("com.android.server.vpn", "VpnService");
		shadowOf(a.app.getPackageManager()).addServiceIfNotPresent(cn);
		shadowOf(a.app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter("android.net.vpn.SERVICE"));
		shadowOf(a.app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("android.net.vpn.SERVICE").setPackage(cn.getPackageName()), cn, service);
		Profile p = new Profile();
		p.port = 1;
		p.host = "vpn.example";
		p.username = "";
		p.displayName = "Office";
		MDService.getEnterpriseManager().getBackupManager().find(p);

		ListViewActivity vpn = open(5);
		View office = row(vpn, 0);
		assertEquals(View.INVISIBLE, office.findViewById(R.id.vpnActiveIcon).getVisibility());
		office.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.setPasswordButton).performClick();
		assertNotNull(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.secondPasswordInput)).getError());
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.firstPasswordInput)).setText("ann");
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.secondPasswordInput)).setText("pw");
		ShadowDialog.getLatestDialog().findViewById(R.id.setPasswordButton).performClick();
		App.await(() -> calls.size() == 1 && row(vpn, 0).findViewById(R.id.vpnActiveIcon).getVisibility() == View.VISIBLE);
		assertEquals("connect ann pw", calls.get(0));

		row(vpn, 0).performClick();
		App.await(() -> calls.size() == 2 && row(vpn, 0).findViewById(R.id.vpnActiveIcon).getVisibility() == View.INVISIBLE);
		assertEquals("disconnect", calls.get(1));
	}
}
