package com.renmeno.mdc.communicator;

import static com.renmeno.mdc.communicator.CommunicatorTabsTest.dialogText;
import static com.renmeno.mdc.communicator.CommunicatorTabsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.renmeno.android.lib.common.HttpClient;
import com.renmeno.contacts.Invitation;
import com.renmeno.location.XmlWriter;
import com.renmeno.mdc.phonebook.InvitationFragment;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.ServerMessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.ContactsServer;

/**
 * The invitations tab as a new-invitation notification opens it, with the stand-in contacts
 * server: accept, then search and invite; inviting a contact shows the error.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationsTabTest {
	private ServerMessageHandler hub;
	private HttpServer http;

	@Before
	public void setUp() throws Exception {
		hub = CommunicatorTabsTest.hub();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
	}

	@After
	public void tearDown() {
		http.stop(0);
		CommunicatorTabsTest.close(hub);
	}

	@Test
	public void acceptsInvitesAndShowsErrors() throws Exception {
		ContactsServer server = new ContactsServer(http);
		http.start();
		server.addDevice("D1", "Me", "me@x.org");
		server.addDevice("D2", "Dora", "dora@x.org");
		server.addDevice("D3", "Ed", "ed@x.org");
		String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		new HttpClient().requestToString(base + "scntcts/invite?dei_from=D2&dei_to=D1&text=hi", new XmlWriter());
		hub.getContactManager().init(base, "D1");
		Invitation incoming = new Invitation();
		incoming.dei = "D2";
		incoming.displayName = "Dora";
		incoming.email = "dora@x.org";
		incoming.message = true;
		hub.getContactManager().sendInvite(incoming);

		InvitationFragment fragment = CommunicatorTabsTest.open(
				new Intent().putExtra("BUNDLE_SHOW_INVITATIONS", true)).invitationFragment;
		RecyclerView list = fragment.getView().findViewById(R.id.invitationList);
		assertEquals(1, list.getAdapter().getItemCount());
		list.findViewById(R.id.invitationAcceptButton).performClick();
		idle();
		assertTrue(CommunicatorTabsTest.store(hub).contactExists("D2"));
		assertEquals(Boolean.TRUE, server.takeAnswersFor("D2").get(0).answer);

		search(fragment, "Dora");
		assertEquals(1, list.getAdapter().getItemCount());
		list.findViewById(R.id.invitationAcceptButton).performClick();
		idle();
		assertEquals(fragment.getString(R.string.invitation_contact_exists), dialogText());

		search(fragment, "Ed");
		list.findViewById(R.id.invitationAcceptButton).performClick();
		idle();
		assertEquals(1, list.getAdapter().getItemCount());
		assertEquals(fragment.getString(R.string.invitation_sent),
				((TextView) list.findViewById(R.id.invitationStatusLbl)).getText().toString());
		for (int i = 0; i < 3000 && ReflectionHelpers.getField(hub.getContactManager(), "inviteThread") != null; i++) {
			Thread.sleep(10);
		}
		assertEquals(1, server.invitesFor("D3").size());
		assertEquals("", ((EditText) fragment.getView().findViewById(R.id.invitationSearchInput)).getText().toString());
	}

	private static void search(InvitationFragment fragment, String key) {
		((EditText) fragment.getView().findViewById(R.id.invitationSearchInput)).setText(key);
		fragment.getView().findViewById(R.id.invitationSearchButton).performClick();
		idle();
	}
}
