package com.renmeno.mdc.communicator;

import static com.renmeno.mdc.communicator.CommunicatorTabsTest.call;
import static com.renmeno.mdc.communicator.CommunicatorTabsTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renmeno.android.lib.PlatformFactory;
import com.renmeno.contacts.CallLog;
import com.renmeno.contacts.ContainerFacade;
import com.renmeno.contacts.Conversation;
import com.renmeno.contacts.MessagingStore;
import com.renmeno.mdc.support.R;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The history's filters: each selects its rows from the hub's store (a conversation, an outgoing
 * call, an answered and a missed incoming call); the badges' filters open it on messages or missed
 * calls.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryFilterTest {
	private ContainerFacade facade;

	/** Answers the fragment's refresh request as the hub does. */
	public void onEvent(CommunicatorHistory.HistoryRefreshEvent e) throws Exception {
		CommunicatorHistory.HistoryListEvent list = new CommunicatorHistory.HistoryListEvent();
		list.history = facade.getHistory(e.messages, e.calls, e.initiators, e.endStates);
		EventBus.getDefault().post(list);
	}

	@After
	public void tearDown() {
		EventBus.getDefault().unregister(this);
	}

	@Test
	public void filtersSelectTheirRows() throws Exception {
		PlatformFactory api = new PlatformFactory(RuntimeEnvironment.getApplication(), null);
		MessagingStore store = new MessagingStore(api, api.getCredentials());
		facade = new ContainerFacade(api, api.getCredentials(), api.getFormatter(), api.getPreferences2(),
				api.getDeviceControl(), api.getContactStore(), store);
		message(store, "c1", 1000, true);
		store.addCallLog(call("d2", 2000, 1, 1));
		store.addCallLog(call("d3", 3000, 2, 1));
		store.addCallLog(call("d4", 4000, 2, 3));
		EventBus.getDefault().register(this);

		CommunicatorHistory history = new CommunicatorHistory();
		history.setFilter(false, true);
		SherlockFragmentActivity activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, history).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		assertRows(history, R.id.historyMissedButton, "d4");

		history.getView().findViewById(R.id.historyAllButton).performClick();
		assertRows(history, R.id.historyAllButton, "d4", "d3", "d2", "c1");
		history.getView().findViewById(R.id.historyMessagesButton).performClick();
		assertRows(history, R.id.historyMessagesButton, "c1");
		history.getView().findViewById(R.id.historyCallsButton).performClick();
		assertRows(history, R.id.historyCallsButton, "d4", "d3", "d2");
		history.setFilter(true, false);
		history.refreshList();
		assertEquals(1, history.recyclerView.getAdapter().getItemCount());
	}

	/** The list shows those ids in that order, and only that filter's button is marked. */
	private static void assertRows(CommunicatorHistory history, int button, String... ids) {
		assertEquals(ids.length, history.recyclerView.getAdapter().getItemCount());
		for (int i = 0; i < ids.length; i++) {
			Object row = history.historyItems.get(i);
			assertEquals(ids[i], row instanceof CallLog ? ((CallLog) row).remoteDei : ((Conversation) row).fromId);
		}
		for (int id : new int[] { R.id.historyAllButton, R.id.historyMessagesButton, R.id.historyCallsButton,
				R.id.historyMissedButton }) {
			View b = history.getView().findViewById(id);
			assertEquals(id == button, b.isSelected());
			assertEquals(id != button, b.isEnabled());
		}
	}
}
