package com.renmeno.contacts;

import static com.renmeno.android.lib.MessagingEvent.MessagingEventBlocked;
import static com.renmeno.android.lib.MessagingEvent.MessagingEventInvalidID;
import static com.renmeno.android.lib.MessagingEvent.MessagingEventNewMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renmeno.android.lib.AMessagingObserver;
import com.renmeno.error.ApiException;
import com.renmeno.location.ContactList;
import com.renmeno.location.XmlWriter;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SecureMessagingTest {
	private Hub hub;
	private ContainerFacade f;

	@Before
	public void setUp() throws Exception {
		hub = new Hub();
		f = hub.facade;
		hub.server.addDevice("D2", "Bob", "bob@example.org");
		hub.store.addContacts(Hub.contact("D2", "Bob"), 1, false);
	}

	@After
	public void tearDown() {
		hub.close();
	}

	private String sendAsD2(String to, String text) throws Exception {
		String tag = to.startsWith("D") ? "to_dei" : "to_group";
		return hub.post("smsgs/msg?dei=D2", new XmlWriter().startTag("smsgs_send_msg").startTag(tag).addText(to)
				.endTag(tag).startTag("msg").addText(text).endTag("msg").endTag("smsgs_send_msg"));
	}

	@Test
	public void sendsAndReceivesWithUnreadCountAndNotification() throws Exception {
		f.setMessagingEnabled(true, false);
		f.sendMessage("D2", "hi");
		AMessagingObserver.MessagingEvent e = hub.next(MessagingEventNewMessage);
		assertEquals("D2", e.message);
		assertTrue(e.urgent);
		e = hub.next(MessagingEventNewMessage);
		assertEquals("hi", e.sender);
		assertFalse(e.urgent || e.incoming);
		assertEquals(0, f.getPendingMessageCount());
		assertTrue(hub.post("smsgs/msg?dei=D2", new XmlWriter()).contains("<from_dei>D1</from_dei><msg>hi</msg>"));

		sendAsD2("D1", "hello");
		com.renmeno.android.lib.AppManagerTest.foreground("org.example.other");
		f.signalTransport("A new message");
		e = hub.next(MessagingEventNewMessage);
		assertTrue(e.incoming);
		assertEquals("hello", e.sender);
		assertEquals(1, f.getUnreadCount());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(597296244));

		Vector messages = f.getMessages("D2", false, true);
		assertEquals(2, messages.size());
		assertEquals(0, f.getUnreadCount());
		assertEquals("Bob", f.getConversation("D2").fromAddress.displayName);
		assertEquals(null, shadowOf(nm).getNotification(597296244));
	}

	@Test
	public void securedMessagesAreStoredEncrypted() throws Exception {
		f.setPassword("Server1!");
		f.login("Server1!");
		f.changePassword("abcdefG1");
		f.setMessagingEnabled(true, true);
		f.sendMessage("D2", "secret text");
		hub.next(MessagingEventNewMessage);
		hub.next(MessagingEventNewMessage);
		assertEquals("secret text", ((Message2) f.getMessages("D2", false, true).get(0)).message);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("MessagingDB").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT Message FROM Messages", null);
		assertTrue(c.moveToFirst());
		assertFalse(new String(c.getBlob(0)).contains("secret"));
		c.close();
		db.close();
	}

	@Test
	public void aSecuredMessageThatCannotBeEncryptedIsNotStored() throws Exception {
		f.setMessagingEnabled(true, true);
		MessagingContainer sync = ReflectionHelpers.getField(f, "messaging");
		assertThrows(ApiException.class, () -> sync.sendMessage("D2", "while locked"));
		assertEquals(0, hub.store.getConversationMessages("D2", true, true).size());
	}

	@Test
	public void anUnknownRecipientsMessageIsDropped() throws Exception {
		f.setMessagingEnabled(true, false);
		f.sendMessage("D9", "anyone?");
		assertEquals("D9", hub.next(MessagingEventInvalidID).message);
		assertEquals(0, f.getPendingMessageCount());
	}

	@Test
	public void aBlockedDeviceIsWiped() throws Exception {
		f.setMessagingEnabled(true, false);
		hub.server.block("D1");
		f.sendMessage("D2", "still there?");
		hub.next(MessagingEventBlocked);
		assertEquals(0, f.getPendingMessageCount());
	}

	@Test
	public void groupsKeepTheLocalNameAndMembersAndUnknownGroupsAreFetched() throws Exception {
		f.setMessagingEnabled(true, false);
		ContactList members = new ContactList();
		members.add("D2");
		Group team = f.createGroup("team", members);
		assertEquals("team", team.groupName);
		assertEquals(1, team.members.size());
		assertEquals("D2", ((Address) team.members.iterator().next()).dei);

		String other = hub.post("smsgs/group?dei=D2", new XmlWriter().startTag("smsgs_group_set").startTag("group_name")
				.addText("crew").endTag("group_name").startTag("dei").addText("D1").endTag("dei").endTag("smsgs_group_set"));
		String uuid = other.replaceAll(".*<group_uuid>(.*)</group_uuid>.*", "$1");
		sendAsD2(uuid, "to the crew");
		f.signalTransport(null);
		assertEquals(uuid, hub.next(MessagingEventNewMessage).message);
		assertEquals("crew", f.getConversation(uuid).fromGroup.groupName);
		assertEquals("D2", ((Message2) f.getMessages(uuid, false, true).get(0)).senderId);

		hub.http.createContext("/smsgs/group", ex -> {
			ex.getResponseHeaders().set("Content-Type", "text/xml");
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write("<error>no group</error>".getBytes());
			ex.close();
		});
		assertThrows(ApiException.class, () -> f.createGroup("crew2", members));
	}
}
