package com.renmeno.contacts;

import static com.renmeno.android.lib.InvitationEvent.InvitationEventErrorInviteExists;
import static com.renmeno.android.lib.InvitationEvent.InvitationEventErrorUserDeleted;
import static com.renmeno.android.lib.InvitationEvent.InvitationEventUpdate;
import static com.renmeno.android.lib.MessagingEvent.MessagingEventPhonebookChanged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renmeno.location.XmlWriter;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ContactsServer;

@RunWith(RobolectricTestRunner.class)
public class InvitationsTest {
	private Hub hub;
	private ContactManager cm;

	@Before
	public void setUp() throws Exception {
		hub = new Hub();
		cm = hub.contacts;
		hub.server.addDevice("D2", "Bob", "bob@example.org");
		hub.server.addDevice("D3", "Carol", "carol@example.org");
	}

	@After
	public void tearDown() {
		hub.close();
	}

	@Test
	public void searchInviteAndTheAnswer() throws Exception {
		Vector found = cm.searchContacts("bob");
		assertEquals(1, found.size());
		Invitation bob = (Invitation) found.get(0);
		assertEquals("D2", bob.dei);
		assertTrue(bob.message);

		assertTrue(cm.addInvite(bob, "hi Bob"));
		hub.next(InvitationEventUpdate);
		assertEquals(1, hub.store.getInvite("D2").status);
		assertEquals("hi Bob", hub.server.invitesFor("D2").get(0).text);
		assertFalse(cm.addInvite(bob, "again"));
		hub.next(InvitationEventErrorInviteExists);

		hub.post("scntcts/status?dei_to=D2&dei_from=D1&status=true", new XmlWriter());
		ContactsServer.Invite answered = hub.server.takeAnswersFor("D1").get(0);
		assertTrue(answered.answer);
		Invitation reply = new Invitation();
		reply.dei = answered.to;
		cm.answerInvite(reply, answered.answer);
		assertTrue(hub.store.contactExists("D2"));
		assertEquals(null, hub.store.getInvite("D2"));
	}

	@Test
	public void incomingInviteAcceptedOrRejected() throws Exception {
		hub.post("scntcts/invite?dei_from=D3&dei_to=D1&text=hello", new XmlWriter());
		hub.post("scntcts/invite?dei_from=D2&dei_to=D1&text=hi", new XmlWriter());
		Invitation carol = incoming("D3"), bob = incoming("D2");
		assertEquals(1, hub.store.getInvite("D3").direction);

		cm.sendInviteResponse(carol, true);
		hub.next(MessagingEventPhonebookChanged);
		assertTrue(hub.store.contactExists("D3"));
		assertTrue(hub.server.takeAnswersFor("D3").get(0).answer);

		cm.sendInviteResponse(bob, false);
		assertFalse(hub.server.takeAnswersFor("D2").get(0).answer);
		assertFalse(hub.store.contactExists("D2"));
		assertEquals(-1, hub.store.getInvite("D2").status);
		assertEquals(1, cm.refreshContacts().size());
		assertEquals(0, cm.refreshContacts().size());

		cm.sendInvite(bob);
		cm.sendInviteResponse(bob, true);
		hub.next(InvitationEventErrorUserDeleted);
		assertEquals(null, hub.store.getInvite("D2"));
	}

	/** The invitation the server holds for D1 from that device, handed on as the hub does. */
	private Invitation incoming(String from) throws Exception {
		for (ContactsServer.Invite i : hub.server.invitesFor("D1")) {
			if (i.from.equals(from)) {
				Invitation inv = (Invitation) cm.searchContacts(from).get(0);
				inv.inviteMessage = i.text;
				cm.sendInvite(inv);
				hub.next(InvitationEventUpdate);
				return inv;
			}
		}
		throw new AssertionError("no invitation from " + from);
	}
}
