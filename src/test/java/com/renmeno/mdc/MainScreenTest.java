package com.renmeno.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.renmeno.android.lib.AMessagingObserver;
import com.renmeno.android.lib.MessagingEvent;
import com.renmeno.android.lib.common.ConnectionState;
import com.renmeno.mdc.communicator.common.BadgeView;
import com.renmeno.mdc.support.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;

/** Job 2: the main screen over an enrolled service. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private App a;

	@Before
	public void setUp() throws Exception {
		a = new App();
		a.enrolled();
		shadowOf(a.app).clearNextStartedActivities();
	}

	@After
	public void tearDown() throws Exception {
		a.close();
	}

	private MDActivity open(Intent i) {
		MDActivity m = Robolectric.buildActivity(MDActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return m;
	}

	private static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.passwordDetailStr)).getText().toString();
	}

	@Test
	public void buttonsMenuAndCommandsFollowTheServerState() throws Exception {
		a.server.send(a.dei(), "<webcontrol><blacklist><lang>en</lang><text>x</text></blacklist></webcontrol>");
		MDActivity m = open(new Intent());
		Button white = (Button) m.findViewById(R.id.statusWhiteButton);
		assertEquals("Required apps", white.getText().toString());
		assertFalse(m.findViewById(R.id.secureContainerButton).isEnabled());
		white.performClick();
		Intent list = shadowOf(a.app).getNextStartedActivity();
		assertEquals(ListViewActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(3, list.getIntExtra("type", 0));

		m.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(1)));
		App.await(() -> m.loadTask == null);
		assertTrue(m.findViewById(R.id.webBrowserButton).isEnabled());

		// a new message refreshes the badge on the messaging button: none unread, so it is hidden
		EventBus.getDefault().post(new AMessagingObserver.MessagingEvent(MessagingEvent.MessagingEventNewMessage, "D2", "hi", true, false));
		View messaging = m.findViewById(R.id.messagingButton);
		App.await(() -> messaging.getTag() instanceof BadgeView);
		assertEquals(View.GONE, ((BadgeView) messaging.getTag()).getVisibility());

		m.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(2)));
		assertTrue(dialogText().startsWith("Device management client, version 1.0"));

		a.app.sendBroadcast(new Intent("com.renmeno.mydevice.main.message").putExtra("type", 1003));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(m).getNextStartedActivityForResult().intent.getAction());
		a.app.sendBroadcast(new Intent("com.renmeno.mydevice.main.message").putExtra("type", 1001));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m.isFinishing());
	}

	@Test
	public void intentDialogsAnswerAndClose() {
		MDActivity m = open(new Intent().putExtra("type", 1).putExtra("msg", "hello").putExtra("dont_hide", "1"));
		assertEquals("hello", dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.setPasswordButton).performClick();
		assertFalse(m.isFinishing());

		ConnectionState.getInstance().setResult(-1);
		m = open(new Intent().putExtra("type", 2).putExtra("msg", "allow?"));
		ShadowDialog.getLatestDialog().findViewById(R.id.canceldButton).performClick();
		assertEquals(0, ConnectionState.getInstance().getResult());
		assertNull(m.pushDialog);
		assertTrue(m.isFinishing());

		m = open(new Intent().putExtra("type", 4));
		assertTrue(dialogText().startsWith("Your organisation requires a device password"));
		assertTrue(m.messageDialog.dialog.isShowing());
	}
}
