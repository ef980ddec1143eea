package com.renmeno.mdc.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.renmeno.android.lib.AMessagingObserver;
import com.renmeno.android.lib.ASipBase;
import com.renmeno.android.lib.AdminRemovalHandler;
import com.renmeno.android.lib.MessagingEvent;
import com.renmeno.contacts.CallLog;
import com.renmeno.contacts.CallLogInfo;
import com.renmeno.contacts.Message2;
import com.renmeno.contacts.MessagingStore;
import com.renmeno.mdc.Launcher.HomeScreenTest;
import com.renmeno.mdc.MDService;
import com.renmeno.mdc.SecureContainerHelper.SecureContainerEvent;
import com.renmeno.mdc.communicator.common.CommunicatorTouchObserver;
import com.renmeno.mdc.support.R;
import com.renmeno.mdc.voip.CallingActivity;
import com.renmeno.sync.AppConfig;
import com.renmeno.sync.ServerMessageHandler;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.Date;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The communicator hub as the messaging button opens it, over the store of the hub MDService holds. */
@RunWith(RobolectricTestRunner.class)
public class CommunicatorTabsTest {
	ServerMessageHandler hub;
	MessagingStore store;

	/**
	 * The hub as MDService builds and holds it; the bus runs background and async handlers on the
	 * posting thread.
	 */
	static ServerMessageHandler hub() throws Exception {
		ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance",
				EventBus.builder().executorService(new SameThread()).build());
		new AdminRemovalHandler(RuntimeEnvironment.getApplication()).put("CONTAINER_BCRYPT_ROUNDS_STORAGE", "5");
		return HomeScreenTest.hub();
	}

	static void close(ServerMessageHandler hub) {
		hub.getContainer().lock();
		ReflectionHelpers.setStaticField(MDService.class, "manager", null);
		ReflectionHelpers.setStaticField(MDService.class, "instance", null);
		ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
		Crouton.cancelAllCroutons();
	}

	static MessagingStore store(ServerMessageHandler hub) {
		return ReflectionHelpers.getField(hub, "messagingStore");
	}

	@Before
	public void setUp() throws Exception {
		hub = hub();
		store = store(hub);
	}

	@After
	public void tearDown() {
		close(hub);
	}

	@Test
	public void favouritesBadgesOpenTheFilteredHistory() throws Exception {
		contact(store, "c1", "Carl");
		message(store, "c1", 1000, true);
		store.addCallLog(call("d4", 4000, 2, 3));

		CommunicatorTabs tabs = open(new Intent());
		assertEquals(0, tabs.getTabIndex(tabs.getSupportActionBar().getSelectedTab()));
		CommunicatorFavorits fav = tabs.favoritsFragment;
		assertEquals(2, fav.recyclerView.getAdapter().getItemCount());
		assertEquals("1", ((TextView) fav.getView().findViewById(R.id.callsBadgeLbl)).getText().toString());
		assertEquals("1", ((TextView) fav.getView().findViewById(R.id.messagesBadgeLbl)).getText().toString());

		fav.getView().findViewById(R.id.callsLayout).performClick();
		idle();
		assertEquals(1, tabs.getTabIndex(tabs.getSupportActionBar().getSelectedTab()));
		assertEquals(1, tabs.historyFragment.historyItems.size());
		assertEquals("d4", ((CallLog) tabs.historyFragment.historyItems.get(0)).remoteDei);
	}

	@Test
	public void extrasOrSavedStatePickTheTab() {
		ActivityController<CommunicatorTabs> c = Robolectric.buildActivity(CommunicatorTabs.class,
				new Intent().putExtra("BUNDLE_SHOW_CALLLOG", true)).setup();
		idle();
		Fragment shown = c.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertTrue(shown instanceof CommunicatorHistory);
		assertEquals(AppConfig.getInstance().historyTabTitle.toUpperCase(),
				((TextView) c.get().getSupportActionBar().getTabAt(1).getCustomView()).getText().toString());
		c.get().getSupportActionBar().selectTab(c.get().getSupportActionBar().getTabAt(3));
		c.recreate();
		idle();
		assertEquals(3, c.get().getTabIndex(c.get().getSupportActionBar().getSelectedTab()));
	}

	/** Container events, a call from a row and messaging events, as the hub answers them. */
	@Test
	public void hubAnswersContainerCallAndMessagingEvents() throws Exception {
		contact(store, "c2", "Carl");
		message(store, "c2", 1000, true);
		CommunicatorTabs tabs = open(new Intent());
		tabs.favoritsFragment.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
		Intent conversation = shadowOf(tabs).getNextStartedActivity();
		assertEquals(CommunicatorActivity.class.getName(), conversation.getComponent().getClassName());
		assertEquals("c2", conversation.getStringExtra("BUNDLE_CONVERSATION_ID"));
		EventBus.getDefault().post(new SecureContainerEvent(20000));
		EventBus.getDefault().post(new SecureContainerEvent(20000));
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		EventBus.getDefault().post(new SecureContainerEvent(20008));
		ShadowDialog.getLatestDialog().findViewById(R.id.setPasswordButton).performClick();
		idle();
		assertEquals(1, tabs.favoritsFragment.recyclerView.getAdapter().getItemCount());

		EventBus.getDefault().post(new CommunicatorTouchObserver.CallInitEvent("c2"));
		idle();
		assertEquals(AppConfig.getInstance().callFailedMessage, dialogText());
		EventBus.getDefault().post(new CommunicatorTouchObserver.CallInitStatusEvent("c2", 1));
		Intent calling = shadowOf(tabs).getNextStartedActivity();
		assertEquals(CallingActivity.class.getName(), calling.getComponent().getClassName());
		assertEquals("c2", calling.getStringExtra("BUNDLE_REMOTE_DEI"));

		tabs.getSupportActionBar().selectTab(tabs.getSupportActionBar().getTabAt(2));
		idle();
		assertEquals(1, tabs.phonebookFragment.filteredContacts.size());
		EventBus.getDefault().post(new AMessagingObserver.MessagingEvent(MessagingEvent.MessagingEventNewMessage,
				"c2", "hello", true, false));
		assertTrue(banner(tabs, "Carl: hello"));
		EventBus.getDefault().post(new AMessagingObserver.MessagingEvent(MessagingEvent.MessagingEventBlocked,
				null, null, false, false));
		assertTrue(tabs.isFinishing());
	}

	/** The favourites menu, through the hub: echo cancellation, calibration, tutorial. */
	@Test
	public void favouritesMenu() throws Exception {
		contact(store, "c1", "Carl");
		message(store, "c1", 1000, true);
		CommunicatorTabs tabs = open(new Intent());
		ASipBase sip = (ASipBase) hub.getSipClient();
		boolean echo = sip.isEchoCancellation();
		tabs.onMenuItemSelected(0, new MenuItemWrapper(new RoboMenuItem(1)));
		assertEquals(!echo, sip.isEchoCancellation());

		tabs.onMenuItemSelected(0, new MenuItemWrapper(new RoboMenuItem(2)));
		assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
		for (int i = 0; i < 3000 && ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(AppConfig.getInstance().calibrationSuccessMessage, dialogText());

		assertTrue(new AdminRemovalHandler(tabs).getBoolean("COMMUNICATOR_PHONEBOOK_TUTORIAL_STORAGE"));
		tabs.favoritsFragment.tutorial = null;
		tabs.onMenuItemSelected(0, new MenuItemWrapper(new RoboMenuItem(5)));
		idle();
		assertTrue(tabs.favoritsFragment.tutorial != null);
	}

	static CommunicatorTabs open(Intent intent) {
		CommunicatorTabs tabs = Robolectric.buildActivity(CommunicatorTabs.class, intent).setup().get();
		idle();
		return tabs;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.passwordDetailStr)).getText().toString();
	}

	/** A top banner with that text is shown over the activity. */
	static boolean banner(Activity a, String text) {
		idle();
		return shows(a.findViewById(android.R.id.content), text);
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	static void contact(MessagingStore store, String dei, String name) {
		store.addContacts(com.renmeno.contacts.Hub.contact(dei, name), 1, false);
	}

	static void message(MessagingStore store, String from, long date, boolean received) {
		Message2 m = new Message2();
		m.fromId = m.senderId = from;
		m.date = new Date(date);
		m.messageBytes = ("m" + date).getBytes();
		m.received = received;
		store.addMessage(m);
	}

	static CallLog call(String dei, long date, int initiator, int endState) {
		CallLog log = new CallLog();
		log.remoteDei = dei;
		CallLogInfo info = new CallLogInfo();
		info.date = new Date(date);
		info.callInitiator = initiator;
		info.endState = endState;
		log.calls.add(info);
		return log;
	}

	static final class SameThread extends AbstractExecutorService {
		public void execute(Runnable r) { r.run(); }
		public void shutdown() { }
		public List<Runnable> shutdownNow() { return null; }
		public boolean isShutdown() { return false; }
		public boolean isTerminated() { return false; }
		public boolean awaitTermination(long t, TimeUnit u) { return true; }
	}
}
