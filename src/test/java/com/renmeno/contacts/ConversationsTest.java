package com.renmeno.contacts;

import static com.renmeno.contacts.Hub.contact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renmeno.clientAPI.Cursor2;

import java.util.Date;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the communicator reads from the store, and the deletes it makes. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {
	private Hub hub;
	private ContainerFacade f;

	@Before
	public void setUp() throws Exception {
		hub = new Hub();
		f = hub.facade;
		f.setMessagingEnabled(true, false);
		hub.store.addContacts(contact("D2", "Bob"), 1, false);
		hub.store.addContacts(contact("D2", "Bob"), 2, false);
		hub.store.addContacts(contact("D3", "Carol"), 1, false);
		message("D2", 1000, "one", true);
		message("D2", 2000, "two", false);
		message("D3", 3000, "three", true);
		CallLog missed = new CallLog();
		missed.remoteDei = "D2";
		CallLogInfo call = new CallLogInfo();
		call.date = new Date(4000);
		call.callInitiator = 2;
		call.endState = 3;
		missed.calls.add(call);
		hub.store.addCallLog(missed);
	}

	@After
	public void tearDown() {
		hub.close();
	}

	private void message(String id, long date, String text, boolean received) {
		Message2 m = new Message2();
		m.fromId = id;
		m.date = new Date(date);
		m.messageBytes = text.getBytes();
		m.received = received;
		hub.store.addMessage(m);
	}

	@Test
	public void phonebookFavouritesHistoryAndConversationPages() throws Exception {
		Vector roots = f.getContactSummaries();
		assertEquals(2, roots.size());
		ExtendedAddress bob = (ExtendedAddress) roots.get(0);
		assertEquals("Bob", bob.displayName);
		assertTrue(bob.messages && bob.sip);

		assertEquals("D2", ((Address) f.getTopConversations().get(0)).dei);
		assertEquals(2, f.getUnreadCount());
		assertEquals(1, f.getMissedCallCount());

		Vector history = f.getHistory(true, true, 6, 30);
		assertEquals(3, history.size());
		assertEquals("D2", ((CallLog) history.get(0)).remoteDei);
		assertEquals("D3", ((Conversation) history.get(1)).fromId);
		assertEquals(0, f.getMissedCallCount());
		assertEquals(1, f.getHistory(false, true, 4, 8).size());
		assertEquals(0, f.getHistory(false, true, 2, 30).size());

		Vector all = f.getMessages("D2", true, true);
		assertEquals(3, all.size());
		assertEquals("one", ((Message2) all.get(0)).message);
		assertTrue(all.get(2) instanceof CallLogInfo);
		assertEquals(1, f.getUnreadCount());

		Cursor2 page = f.getMessagesPage("D2", true, true, 1);
		assertEquals("two", ((Message2) f.loadMessage(page)).message);
		assertTrue(page.moveNext());
		assertEquals(3, ((CallLogInfo) f.loadMessage(page)).endState);
		page.rewind();
	}

	@Test
	public void reloadedContactsPurgeWhatNoContactOwns() throws Exception {
		hub.store.addContacts(contact("D2", "Bob"), 1, true);
		assertEquals(0, f.getMessages("D3", true, true).size());
		hub.store.addContacts(contact("D3", "Carol"), 1, true);
		hub.store.addContacts(contact("D3", "Carol"), 2, true);
		assertEquals(2, f.getMessages("D2", true, true).size());
	}

	@Test
	public void deletesOneConversationOrAll() throws Exception {
		f.deleteCommunication("D2");
		assertEquals(0, f.getMessages("D2", true, true).size());
		assertEquals(1, f.getMessages("D3", true, true).size());
		f.deleteConversations();
		assertEquals(0, f.getHistory(true, true, 6, 30).size());
		assertEquals(2, f.getContactSummaries().size());
	}
}
