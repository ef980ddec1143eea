package com.renmeno.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renmeno.location.Contact;
import com.renmeno.location.XmlWriter;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the exchange and the hub's stores rest on. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeRulesTest {
	private Device d;

	@Before
	public void setUp() throws Exception {
		d = new Device();
	}

	@After
	public void tearDown() throws Exception {
		d.close();
	}

	@Test
	public void failedExchangesAreRetriedThreeTimesThenLeftToTheRegularSync() throws Exception {
		d.enrol();
		d.server.stop();
		for (int i = 0; i < 4; i++) {
			d.hub.requestCheck();
			d.settle();
		}
		List<Long> last = d.delays.subList(d.delays.size() - 4, d.delays.size());
		assertEquals("[60000, 60000, 60000, 300000]", last.toString());
	}

	@Test
	public void unknownAndFailingCommandsAreStillAcknowledged() throws Exception {
		d.enrol();
		d.command("<bogus/>");
		d.command("<wipe_apps><applications/></wipe_apps>");
		assertEquals(0, new File(d.server.device(d.hub.dei), "outbox").list().length);
	}

	@Test
	public void storesReloadOnlyWhatTheirSha1Vouches() throws Exception {
		Device.install("com.game", "1.0");
		d.enrol();
		d.command("<blacklist><applications><application><id>com.game</id></application></applications></blacklist>");
		ServerMessageHandler restarted = d.newHub();
		restarted.swPolicy.reloadLists();
		assertEquals(2, restarted.historyStore.getEntries().size());
		assertEquals("com.game", ((StoredApp) restarted.swPolicy.getBlacklist().nextElement()).id);

		for (String name : new String[] {"history.xml", "blacklist.xml"}) {
			try (FileWriter w = new FileWriter(d.api.getCredentials().getBasePath() + name, true)) {
				w.write(" ");
			}
		}
		restarted = d.newHub();
		restarted.swPolicy.reloadLists();
		assertEquals(0, restarted.historyStore.getEntries().size());
		assertNull(restarted.swPolicy.getBlacklist());
	}

	@Test
	public void aStoredMessageReloadsWholeWhereACharacterSpansTwoReads() throws Exception {
		String text = "<note>x" + "\u00e9".repeat(600) + "</note>";
		new ManagedMessage(0, 7, new XmlWriter().append(text)).store(d.hub.preferences, d.api, d.hub.cipher);
		assertEquals(text, new ManagedMessage("7_0.msg", d.hub.preferences, d.api, d.hub.cipher).getContent().toString());
	}

	@Test
	public void aContactsAliasIsSavedAndReloaded() throws Exception {
		Contact c = new Contact();
		c.setId("7");
		c.setAlias("Boss");
		ContactManager saved = new ContactManager(d.api, d.api.getItemList(), d.api.getCredentials());
		saved.addContact(c, 1);
		saved.saveToFile(false);
		ContactManager back = new ContactManager(d.api, d.api.getItemList(), d.api.getCredentials());
		back.loadFromFile();
		XmlWriter w = new XmlWriter();
		back.writeContacts(w, true);
		assertTrue(w.toString(), w.toString().contains("<a1>Boss</a1>"));
	}
}
