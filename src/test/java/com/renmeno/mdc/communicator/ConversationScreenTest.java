package com.renmeno.mdc.communicator;

import static com.renmeno.mdc.communicator.CommunicatorTabsTest.banner;
import static com.renmeno.mdc.communicator.CommunicatorTabsTest.dialogText;
import static com.renmeno.mdc.communicator.CommunicatorTabsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.renmeno.android.lib.AMessagingObserver;
import com.renmeno.android.lib.MessagingEvent;
import com.renmeno.contacts.ContainerFacade;
import com.renmeno.contacts.MessagingStore;
import com.renmeno.mdc.MDActivity;
import com.renmeno.mdc.SecureContainerHelper.SecureContainerEvent;
import com.renmeno.mdc.communicator.common.CommunicatorTouchObserver;
import com.renmeno.mdc.support.R;
import com.renmeno.mdc.voip.CallingActivity;
import com.renmeno.sync.AppConfig;
import com.renmeno.sync.ServerMessageHandler;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The conversation screen as a row opens it, over the store of the hub MDService holds. */
@RunWith(RobolectricTestRunner.class)
public class ConversationScreenTest {
	private ServerMessageHandler hub;
	private MessagingStore store;
	private ContainerFacade container;

	@Before
	public void setUp() throws Exception {
		hub = CommunicatorTabsTest.hub();
		store = CommunicatorTabsTest.store(hub);
		container = hub.getContainer();
		CommunicatorTabsTest.contact(store, "c1", "Carl");
		CommunicatorTabsTest.message(store, "c1", 1000, true);
		CommunicatorTabsTest.message(store, "c1", 1001, false);
	}

	@After
	public void tearDown() {
		CommunicatorTabsTest.close(hub);
	}

	private static ActivityController<CommunicatorActivity> open(String id) {
		ActivityController<CommunicatorActivity> c = Robolectric.buildActivity(CommunicatorActivity.class,
				new Intent().putExtra("BUNDLE_CONVERSATION_ID", id)).setup();
		idle();
		return c;
	}

	@Test
	public void loadsFiltersSendsAndDeletes() throws Exception {
		store.addCallLog(CommunicatorTabsTest.call("c1", 3000, 1, 1));

		CommunicatorActivity activity = open("c1").get();
		assertEquals("Carl", activity.getTitle().toString());
		assertEquals(3, activity.messagesView.getAdapter().getItemCount());
		activity.findViewById(R.id.callsFilterButton).performClick();
		idle();
		assertEquals(1, activity.messagesView.getAdapter().getItemCount());
		activity.findViewById(R.id.allFilterButton).performClick();
		idle();

		((EditText) activity.findViewById(R.id.conversationInput)).setText("hello");
		assertTrue(activity.sendButton.isEnabled());
		activity.sendButton.performClick();
		idle();
		assertEquals("", activity.inputField.getText().toString());
		assertEquals(4, activity.messagesView.getAdapter().getItemCount());
		assertEquals(4, container.getMessages("c1", true, true).size());

		activity.onMenuItemSelected(0, new MenuItemWrapper(new RoboMenuItem(1)));
		ShadowDialog.getLatestDialog().findViewById(R.id.setPasswordButton).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(0, container.getMessages("c1", true, true).size());
	}

	/** The call statuses, and the events that add a row, close the screen or show a banner. */
	@Test
	public void callStatusesAndEvents() throws Exception {
		CommunicatorTabsTest.contact(store, "c2", "Dora");
		ActivityController<CommunicatorActivity> c = open("c1");
		CommunicatorActivity activity = c.get();
		activity.onMenuItemSelected(0, new MenuItemWrapper(new RoboMenuItem(2)));
		idle();
		assertEquals(AppConfig.getInstance().callFailedMessage, dialogText());
		EventBus.getDefault().post(new CommunicatorTouchObserver.CallInitStatusEvent("c1", 7));
		assertEquals(AppConfig.getInstance().callDeniedMessage, dialogText());
		EventBus.getDefault().post(new CommunicatorTouchObserver.CallInitStatusEvent("c1", 2));
		Intent calling = shadowOf(activity).getNextStartedActivity();
		assertEquals(CallingActivity.class.getName(), calling.getComponent().getClassName());
		assertEquals(2, calling.getIntExtra("BUNDLE_STATUS", 0));

		EventBus.getDefault().post(new AMessagingObserver.MessagingEvent(MessagingEvent.MessagingEventNewMessage,
				"c2", "hi", true, false));
		assertTrue(banner(activity, "Dora" + AppConfig.getInstance().selfName + ": hi"));
		// The list the screen shows stays whole while the background thread adds the new row.
		java.util.List<?> shown = activity.items;
		CommunicatorTabsTest.message(store, "c1", 1002, true);
		Thread incoming = new Thread(() -> EventBus.getDefault().post(new AMessagingObserver.MessagingEvent(
				MessagingEvent.MessagingEventNewMessage, "c1", "m1002", true, false)));
		incoming.start();
		incoming.join();
		assertEquals(2, shown.size());
		idle();
		assertEquals(3, activity.messagesView.getAdapter().getItemCount());
		EventBus.getDefault().post(new AMessagingObserver.MessagingEvent(MessagingEvent.MessagingEventInvalidID,
				"c2", null, false, false));
		assertFalse(activity.isFinishing());
		EventBus.getDefault().post(new AMessagingObserver.MessagingEvent(MessagingEvent.MessagingEventInvalidID,
				"c1", null, false, false));
		assertTrue(activity.isFinishing());

		c.pause().stop().destroy();
		activity = open("c1").get();
		EventBus.getDefault().post(new SecureContainerEvent(20004));
		assertTrue(activity.isFinishing());
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MDActivity.class.getName(), main.getComponent().getClassName());
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
