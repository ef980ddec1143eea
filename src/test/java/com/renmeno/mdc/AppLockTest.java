package com.renmeno.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.renmeno.location.AppInfo;
import com.renmeno.mdc.support.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the app lock page as the security policy starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
	private App a;

	@Before
	public void setUp() throws Exception {
		a = new App();
		a.startService();
		shadowOf(a.app).clearNextStartedActivities();
	}

	@After
	public void tearDown() throws Exception {
		a.close();
	}

	/** com.game in front, as the blacklist enforcement finds it, is locked. */
	private AppLockActivity lock(String typed) throws Exception {
		com.renmeno.android.lib.AppManagerTest.foreground("com.game");
		AppInfo top = MDService.getEnterpriseManager().getContactStore().getTopApp();
		MDService.getEnterpriseManager().getPreferences().lockApp(top, "1234");
		Intent started = shadowOf(a.app).getNextStartedActivity();
		AppLockActivity page = Robolectric.buildActivity(AppLockActivity.class, started).setup().get();
		((TextView) page.findViewById(R.id.firstPasswordInput)).setText(typed);
		page.findViewById(R.id.setPasswordButton).performClick();
		return page;
	}

	@Test
	public void theRightPasswordLetsTheUserIn() throws Exception {
		AppLockActivity page = lock("1234");
		assertTrue(page.isFinishing());
		assertNull(shadowOf(a.app).getNextStartedActivity());
	}

	@Test
	public void aWrongPasswordSendsTheUserHomeAndStopsTheApp() throws Exception {
		AppLockActivity page = lock("9999");
		assertTrue(page.isFinishing());
		assertTrue(shadowOf(a.app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertEquals("com.game", shadowOf((ActivityManager) a.app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
	}
}
