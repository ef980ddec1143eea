package com.renmeno.mdc.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renmeno.android.lib.AdminRemovalHandler;
import com.renmeno.android.lib.PlatformFactory;
import com.renmeno.contacts.Address;
import com.renmeno.contacts.ContainerFacade;
import com.renmeno.contacts.ExtendedAddress;
import com.renmeno.contacts.MessagingStore;
import com.renmeno.location.ContactList;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phonebook: the hub's contacts, searched by name or e-mail in any case, the search collapsed
 * back to all; the tutorial overlay on the first row, once.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonebookSearchTest {
	private ContainerFacade facade;

	/** Answers the fragment's refresh request as the hub does. */
	public void onEvent(CommunicatorPhonebook.PhonebookRefreshEvent e) throws Exception {
		CommunicatorPhonebook.PhonebookListEvent list = new CommunicatorPhonebook.PhonebookListEvent();
		list.contacts = facade.getContactSummaries();
		EventBus.getDefault().post(list);
	}

	@After
	public void tearDown() {
		EventBus.getDefault().unregister(this);
	}

	@Test
	public void searchFiltersAndCollapseRestores() throws Exception {
		PlatformFactory api = new PlatformFactory(RuntimeEnvironment.getApplication(), null);
		MessagingStore store = new MessagingStore(api, api.getCredentials());
		facade = new ContainerFacade(api, api.getCredentials(), api.getFormatter(), api.getPreferences2(),
				api.getDeviceControl(), api.getContactStore(), store);
		store.addContacts(contacts(address("d1", "Joanna", "jo@x.org"), address("d2", "Bob", "ANNE@x.org"),
				address("d3", "Carl", "carl@x.org")), 1, false);
		store.addContacts(contacts(address("d3", "Carl", "carl@x.org")), 2, false);
		EventBus.getDefault().register(this);

		CommunicatorPhonebook phonebook = new CommunicatorPhonebook();
		SherlockFragmentActivity activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, phonebook).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, phonebook.filteredContacts.size());
		ExtendedAddress carl = (ExtendedAddress) phonebook.filteredContacts.get(1);
		assertTrue("Carl".equals(carl.displayName) && carl.messages && carl.sip);

		phonebook.onQueryTextChange("ANN");
		assertEquals(2, phonebook.filteredContacts.size());
		phonebook.onQueryTextChange("carl@");
		assertEquals("d3", ((ExtendedAddress) phonebook.filteredContacts.get(0)).dei);
		phonebook.onMenuItemActionCollapse(null);
		assertEquals(3, phonebook.filteredContacts.size());

		assertNotNull(phonebook.tutorial);
		assertTrue(new AdminRemovalHandler(activity).getBoolean("COMMUNICATOR_PHONEBOOK_TUTORIAL_STORAGE"));
	}

	private static Address address(String dei, String name, String email) {
		Address a = new Address();
		a.dei = dei;
		a.displayName = name;
		a.email = email;
		return a;
	}

	private static ContactList contacts(Address... addresses) {
		ContactList l = new ContactList();
		for (Address a : addresses) {
			l.add(a);
		}
		return l;
	}
}
