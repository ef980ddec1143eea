package com.renmeno.contacts;

import static com.renmeno.contacts.Hub.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContainerPasswordTest {
	private Hub hub;

	@Before
	public void setUp() throws Exception {
		hub = new Hub();
	}

	@After
	public void tearDown() {
		hub.close();
	}

	@Test
	public void serverPasswordThenOwnPasswordAcrossRestartsThenCleared() throws Exception {
		ContainerFacade f = hub.facade;
		f.setPassword("Server1!");
		assertTrue(f.isLocked());
		assertEquals(0, code(() -> f.fetchListing(null, null, null)));
		assertFalse(f.login("Server2!"));
		assertTrue(f.login("Server1!"));
		assertFalse(f.isLocked());
		assertEquals(6, code(() -> f.fetchListing(null, null, null)));

		f.changePassword("abcdefG1");
		assertEquals(4, code(() -> f.fetchListing(null, null, null)));

		ContainerFacade restarted = hub.newFacade();
		assertTrue(restarted.isLocked());
		assertFalse(restarted.login("Server1!"));
		assertTrue(restarted.login("abcdefG1"));

		restarted.clearPassword();
		assertFalse(hub.newFacade().login("abcdefG1"));
	}

	@Test
	public void changeNeedsLoginEightCharactersTwoCategoriesAndANewPassword() throws Exception {
		ContainerFacade f = hub.facade;
		f.setPassword("Server1!");
		assertEquals(0, code(() -> f.changePassword("abcdefG1")));
		f.login("Server1!");
		assertEquals(8, code(() -> f.changePassword("abcdefg1")));
		assertEquals(8, code(() -> f.changePassword("Abcdefgh")));
		assertEquals(8, code(() -> f.changePassword("abcdG1!")));
		assertEquals(12, code(() -> f.changePassword("Server1!")));
		assertEquals(-2, code(() -> f.changePassword("abcdefg!1")));
		assertEquals(12, code(() -> f.changePassword("abcdefg!1")));
	}
}
