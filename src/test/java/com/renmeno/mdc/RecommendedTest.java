package com.renmeno.mdc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.renmeno.mdc.support.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Job 5: the recommended apps from the server: search, sort, install, package changes. */
@RunWith(RobolectricTestRunner.class)
public class RecommendedTest {
	private App a;
	private RecommendedActivity page;

	@Before
	public void setUp() throws Exception {
		a = new App();
		a.enrolled();
		String url = "http://127.0.0.1:" + a.server.getPort() + "/?id=";
		a.command("<recommended><applications>"
				+ "<app><id>com.office</id><name>Office</name><url>" + url + "office.apk</url><category>productivity</category></app>"
				+ "<app><id>com.chat</id><name>Chat</name><url>" + url + "chat.apk</url><category>tools</category></app>"
				+ "</applications></recommended>");
		page = Robolectric.buildActivity(RecommendedActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		a.close();
	}

	/** name and button text of each row shown */
	private String rows() {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = page.getListView();
		shadowOf(list).populateItems();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			s.append(((TextView) row.findViewById(R.id.recommendedAppLbl)).getText()).append(':')
					.append(((TextView) row.findViewById(R.id.recommendedInstalBtn)).getText()).append(' ');
		}
		return s.toString().trim();
	}

	private void select(int group, int id) {
		RoboMenuItem item = new RoboMenuItem(id);
		item.setGroupId(group);
		page.onMenuItemSelected(0, new MenuItemWrapper(item));
	}

	@Test
	public void catalogueFiltersSortsAndFollowsInstalls() throws Exception {
		assertEquals("Chat:Install Office:Install", rows());
		select(2, 2);
		assertEquals("Office:Install Chat:Install", rows());
		page.onQueryTextChange("cha");
		App.await(() -> rows().equals("Chat:Install"));
		page.onQueryTextChange("");
		App.await(() -> rows().split(" ").length == 2);
		select(1, 16);
		App.await(() -> rows().equals("Chat:Install"));

		PackageInfo p = new PackageInfo();
		p.packageName = "com.chat";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = "com.chat";
		shadowOf(a.app.getPackageManager()).installPackage(p);
		a.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.chat")));
		assertEquals("Office:Install Chat:Installed", rows());

		page.getListView().getChildAt(0).findViewById(R.id.recommendedInstalBtn).performClick();
		assertEquals(View.VISIBLE, page.getListView().getChildAt(0).findViewById(R.id.recommendedInstallProgress).getVisibility());
	}
}
