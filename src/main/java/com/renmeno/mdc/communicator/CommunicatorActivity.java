/*
 * Shows one conversation's messages and calls in a reversed RecyclerView, reading its id from the
 * launching intent and all data through the container facade that MDService holds. Loading runs
 * over EventBus. onResume posts a get-conversation event, the background handler fills items and
 * posts a refresh event, and the main-thread handler notifies the adapter. New-message events
 * either reload the list or append a page. Container errors become SecureContainerEvent codes
 * handled on the main thread. The call menu item runs through CallInitEvent, an async status
 * lookup and CallInitStatusEvent. The activity is registered on the default bus only between
 * onStart and onStop.
 */
package com.renmeno.mdc.communicator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renmeno.android.lib.AMessagingObserver;
import com.renmeno.android.lib.ASipBase;
import com.renmeno.android.lib.common.DeviceInfo;
import com.renmeno.clientAPI.Cursor2;
import com.renmeno.error.ApiException;
import com.renmeno.location.RecordIterator;
import com.renmeno.location.Logger;
import com.renmeno.mdc.MDActivity;
import com.renmeno.mdc.MDService;
import com.renmeno.mdc.SecureContainerHelper;
import com.renmeno.mdc.communicator.common.CommunicatorTouchObserver;
import com.renmeno.mdc.communicator.common.SoftKeyboardHandledLinearLayout;
import com.renmeno.mdc.dialog.MessageDialog;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;
import com.renmeno.contacts.Address;
import com.renmeno.contacts.ContainerException;
import com.renmeno.contacts.ContainerFacade;
import com.renmeno.contacts.Conversation;
import com.renmeno.contacts.Message2;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CommunicatorActivity extends SherlockActivity {
	/**
	 * A request posted on the default bus. The suffix of the handler method decides which thread
	 * acts on each type.
	 */
	static final class ConversationEvent {
		public ConversationEventType type;

		public ConversationEvent(ConversationEventType type) {
			this.type = type;
		}
	}

	DeviceInfo messaging;
	boolean isGroup;
	private boolean isNewConversation;
	RecyclerView messagesView;
	ImageButton sendButton;
	EditText inputField;
	String conversationId;
	private LinearLayout chatLayout;
	Conversation conversation;
	/**
	 * The current list of message and call entries. The background handlers replace it as a whole
	 * instead of editing it in place.
	 */
	Vector items;
	private ImageButton messagesFilterButton, callsFilterButton;
	private Button allFilterButton;
	private AlertDialog progressDialog;
	private AtomicBoolean progressShown = new AtomicBoolean(false);
	/**
	 * Both filters start on, and initialLoad stays true until loadConversation runs.
	 */
	boolean showMessages = true, showCalls = true, initialLoad = true;

	// Looks up the participant with the given address, among the group members when the conversation has a group
	static Address findParticipant(CommunicatorActivity activity, String address) {
		Address participant;
		if (activity.isGroup) {
			// Linear scan of the group members; returns null when no member's dei equals the
			// address.
			RecordIterator iterator = activity.conversation.fromGroup.members.elements();
			do {
				if (!iterator.hasNext()) {
					return null;
				}
				participant = (Address) iterator.next();
			} while (!participant.dei.equals(address));
			return participant;
		}
		// Outside a group, the address argument is used only when the conversation has no
		// fromAddress; then a placeholder with that dei and an empty name and email is returned.
		if (activity.conversation.fromAddress != null) {
			participant = activity.conversation.fromAddress;
		} else {
			participant = new Address();
			participant.dei = address;
			participant.displayName = "";
			participant.email = "";
		}
		return participant;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		setContentView(R.layout.communicator_communication);

		// Starts MDService, whose getInstance() every store lookup and call lookup here goes
		// through.
		startService(new Intent(this, MDService.class));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		messaging = new DeviceInfo(getApplicationContext(), false);

		Bundle extras = getIntent().getExtras();

		// Without extras the activity finishes at once, and none of the views or listeners are set
		// up.
		if (extras != null) {
			conversationId = extras.getString("BUNDLE_CONVERSATION_ID");

			// The message-only flag turns calls off; without it both filters stay on.
			if (extras.getBoolean("BUNDLE_CONVERSATION_MSG_FILTER", false)) {
				showMessages = true;
				showCalls = false;
			}

			SoftKeyboardHandledLinearLayout layout = (SoftKeyboardHandledLinearLayout) findViewById(R.id.communicatiosLayout);
			messagesView = (RecyclerView) findViewById(R.id.communicatiosView);
			sendButton = (ImageButton) findViewById(R.id.conversationSendButton);
			inputField = (EditText) findViewById(R.id.conversationInput);
			messagesFilterButton = (ImageButton) findViewById(R.id.messagesFilterButton);
			callsFilterButton = (ImageButton) findViewById(R.id.callsFilterButton);
			allFilterButton = (Button) findViewById(R.id.allFilterButton);
			chatLayout = (LinearLayout) findViewById(R.id.chatLayot);
			layout.setKeyboardListener(new ActivityRefreshListener(this));
			// With messaging disabled, the input bar is removed and the messages filter hidden.
			if (!conversationStore().isMessagingEnabled()) {
				chatLayout.setVisibility(View.GONE);
				messagesFilterButton.setVisibility(View.INVISIBLE);
			} else {
				inputField.requestFocus();
			}

			LinearLayoutManager layoutManager = new LinearLayoutManager(this);
			// Reverse layout with stackFromEnd puts adapter position 0 at the bottom and keeps the
			// list anchored to the bottom edge.
			layoutManager.setReverseLayout(true);
			layoutManager.setStackFromEnd(true);
			messagesView.setLayoutManager(layoutManager);
			messagesView.setAdapter(new ConversationAdapter(this));

			sendButton.setOnClickListener(new SendMessageListener(this));
			// The send button starts disabled and unclickable; SendButtonTextWatcher is attached
			// to the input below.
			sendButton.setClickable(false);
			sendButton.setEnabled(false);
			messagesFilterButton.setOnClickListener(new ShowConversationsListener(this));
			callsFilterButton.setOnClickListener(new ShowPhonebookListener(this));
			allFilterButton.setOnClickListener(new ShowAllListener(this));
			// Must come after the findViewById calls, since it dereferences all three filter
			// buttons.
			updateFilterButtons();
			inputField.addTextChangedListener(new SendButtonTextWatcher(this));

			// If the lookup fails, conversation stays null and isGroup and isNewConversation
			// stay false.
			try {
				conversation = conversationStore().getConversation(conversationId);
				String name;

				// The title is the group name or the contact's display name. A conversation with
				// neither gets selfName from AppConfig and is marked as new.
				if (conversation.fromGroup != null) {
					isGroup = true;
					name = conversation.fromGroup.groupName;
				} else if (conversation.fromAddress != null) {
					name = conversation.fromAddress.displayName;
				} else {
					name = AppConfig.getInstance().selfName;
					isNewConversation = true;
				}
				setTitle(name);
			} catch (Exception e) {

				// Container failures go to handleContainerException, which may finish the activity
				// through a posted event; other errors are only logged.
				if (e instanceof ContainerException) {
					handleContainerException((ContainerException) e);
				} else {
					Logger.info("onCreate", e);
				}
			}

			// Groups and new conversations hide the filter bar and load messages only, whatever
			// the intent asked for.
			if (isGroup || isNewConversation) {
				findViewById(R.id.FilterLayout).setVisibility(View.GONE);
				showCalls = false;
			}

		} else {
			Logger.warning("CommunicatorActivity empty bundle");
			finish();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering here and unregistering in onStop means no handler runs on a stopped
		// activity.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each return to the foreground reloads the whole list on a background thread.
		EventBus.getDefault().post(new ConversationEvent(ConversationEventType.ConversationEventGetConversation));
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every preparation, so group 0 is cleared first to avoid duplicate
		// items.
		menu.removeGroup(0);
		if (!(isGroup || isNewConversation)) {

			// The call item (id 2) appears only for a one-to-one conversation when the manager
			// reports calls as available. The delete item (id 1) is always in the overflow.
			if (MDService.getInstance().getManager().isCallAvailable()) {
				menu.add(0, 2, 0, "").setIcon(R.drawable.communicator_phone_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}

		MenuItem deleteItem = menu.add(0, 1, 0, AppConfig.getInstance().deleteTitle);
		deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// DeleteCommunicationListener runs only on the positive button; cancel just closes the
			// dialog.
			MessageDialog.showDialog(this, AppConfig.getInstance().deleteTitle, AppConfig.getInstance().deleteMessage,
					AppConfig.getInstance().positiveText, new DeleteCommunicationListener(this), AppConfig.getInstance().cancelText, null);
			break;

		case 2:
			// The main-thread handler shows the waiting dialog, while the async handler looks up
			// the call status.
			EventBus.getDefault().post(new CommunicatorTouchObserver.CallInitEvent(conversationId));
			break;

		case android.R.id.home:
			finish();
			break;
		}

		// Returns false in every case, including for handled items.
		return false;
	}

	/**
	 * Runs on the main thread, where the adapter may be touched, and reacts only to refresh
	 * events.
	 */
	public void onEventMainThread(ConversationEvent event) {
		switch (event.type) {
		case ConversationEventRefreshUI:
			messagesView.getAdapter().notifyDataSetChanged();
			break;
		}
	}

	/**
	 * Runs off the main thread so the store query does not block the UI. The result replaces items
	 * before the refresh event is posted.
	 */
	public void onEventBackgroundThread(ConversationEvent event) {
		try {
			switch (event.type) {
			case ConversationEventGetConversation:
				items = conversationStore().getMessages(conversationId, showCalls, showMessages);
				EventBus.getDefault().post(new ConversationEvent(ConversationEventType.ConversationEventRefreshUI));
				break;
			}
		} catch (ApiException e) {

			if (e instanceof ContainerException) {
				handleContainerException((ContainerException) e);
			} else {
				Logger.info("onReceive handle new message reload conversation", e);
			}
		}
	}

	public void onEventMainThread(AMessagingObserver.MessagingEvent event) {
		switch (event.type) {
		case MessagingEventNewMessage:
			String conversationID = event.message;
			boolean incoming = event.incoming;
			// A notice appears only for incoming messages of another conversation; event.message
			// carries that conversation's id. For a group, the text is the group name followed
			// directly by selfName, a colon and the sender.
			if (!conversationID.equals(conversationId) && incoming) {
				String message = AppConfig.getInstance().selfName + ": " + event.sender;
				try {
					Conversation conversation = conversationStore().getConversation(conversationID);

					if (conversation != null) {
						if (conversation.fromGroup != null) {
							message = conversation.fromGroup.groupName + message;
						} else if (conversation.fromAddress != null) {
							message = conversation.fromAddress.displayName + message;
						}
					}
					Crouton.showText(this, message, Style.INFO);

				} catch (Exception e) {

					if (e instanceof ContainerException) {
						handleContainerException((ContainerException) e);
					} else {
						Logger.warning("onReceive TYPE_NEW_MESSAGE getConversation", e);
					}
				}
			}
			break;

		// An invalid id matching this conversation falls through to the blocked case and finishes;
		// other ids stop here.
		case MessagingEventInvalidID:
			if (!event.message.equals(conversationId))
				break;

		case MessagingEventBlocked:
			finish();
			break;
		}
	}

	/**
	 * This overload and the main-thread one both receive every MessagingEvent. This one acts only
	 * on new messages for the conversation on screen.
	 */
	public void onEventBackgroundThread(AMessagingObserver.MessagingEvent event) {
		switch (event.type) {
		case MessagingEventNewMessage:
			String conversationID = event.message;
			boolean incoming = event.incoming;

			// An id the store reports as existing triggers a full reload. Otherwise new entries
			// are appended to a copy of items, which replaces items once it is complete, so the
			// adapter never reads a list this thread is changing.
			if (conversationID.equals(conversationId)) {
				if (conversationStore().consumeTimestampFlag(conversationId)) {
					EventBus.getDefault().post(new ConversationEvent(ConversationEventType.ConversationEventGetConversation));
				} else {
					Cursor2 cursor = null;
					try {
						Vector items = new Vector(this.items);
						// For an outgoing, non-urgent message, items are cut at the first
						// unreceived message with status -1. The following entries are then
						// fetched again. Example: 10 items with such a message at index 7 leave 7
						// items, and getMessagesPage receives 7.
						if (!incoming && !event.urgent) {
							for (int i = 0; i < items.size(); i++) {
								if (items.get(i) instanceof Message2) {
									Message2 msg = (Message2) items.get(i);
									if (!incoming && !msg.received && msg.status == -1) {
										items.setSize(i);
										break;
									}
								}
							}
						}

						// Fetches the entries after the kept ones, using items.size() as the
						// offset.
						cursor = conversationStore().getMessagesPage(conversationId, showCalls, showMessages, items.size());

						int entries = cursor.getCount();
						// With no new entries, items keeps its old value and no refresh is posted.
						if (entries > 0) {
							for (int i = 0; i < entries; i++) {
								// For each reported entry, loadMessage reads the row at the cursor
								// and moveNext then advances.
								items.add(conversationStore().loadMessage(cursor));
								cursor.moveNext();
							}
							this.items = items;
							EventBus.getDefault().post(new ConversationEvent(ConversationEventType.ConversationEventRefreshUI));
						}

					} catch (Exception e) {

						if (e instanceof ContainerException) {
							handleContainerException((ContainerException) e);
						} else {
							e.printStackTrace();
							Logger.info("onReceive TYPE_NEW_MESSAGE", e);
						}
					} finally {
						// Rewinds the cursor even after a failure; a rewind error is dropped.
						try {
							if (cursor != null)
								cursor.rewind();
						} catch (ApiException e) {
						}
					}
				}
			}
			break;

		default:
			break;
		}
	}

	public void onEventMainThread(SecureContainerHelper.SecureContainerEvent event) {
		// Every container event first closes the progress or call dialog, if one is open.
		dismissProgressDialog();

		switch (event.type) {
		case 20000:
			finish();
			break;

		case 20001:
			finish();
			break;

		case 20002:
			SecureContainerHelper.showConfirmDialog(this, event.message, event.flag);
			break;

		case 20003:
			showProgressDialog();
			break;

		case 20004:
			// Finishes first, then opens MDActivity with CLEAR_TOP, which removes activities above
			// an existing instance.
			Intent intent = new Intent(this, MDActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(intent);
			break;

		case 20005:
			finish();
			break;

		case 20006:
			conversationStore().signalTransport(null);
			break;
		}
	}

	// Call Start
	public void onEventMainThread(CommunicatorTouchObserver.CallInitEvent event) {
		showAlertDialog();
	}

	public void onEventAsync(CommunicatorTouchObserver.CallInitEvent event) {
		// Runs on a separate thread so the status lookup does not hold up the UI; the status comes
		// back as a CallInitStatusEvent.
		int status = MDService.getInstance().getManager().getCallStatus(event.user);
		EventBus.getDefault().post(new CommunicatorTouchObserver.CallInitStatusEvent(event.user, status));
	}

	public void onEventMainThread(CommunicatorTouchObserver.CallInitStatusEvent event) {
		dismissProgressDialog();

		// event.user is the conversation id that CallInitEvent carried, and the local variable
		// shadows the field.
		int status = event.status;
		String conversationId = event.user;

		// Statuses 1 and 2 open the calling screen with that status, and 9 does nothing more.
		// Status 7 shows the denied message and every other value the failure message.
		switch (status) {
		case 1:
		case 2:
			MDService.getInstance().getManager().prepareCall();
			ASipBase.showCallingScreen(this, conversationId, status);
			break;
		case 9:
			break;

		default:
			String message = AppConfig.getInstance().callFailedMessage;

			if (status == 7) {
				message = AppConfig.getInstance().callDeniedMessage;
			}

			MessageDialog.showMessage(this, getResources().getString(R.string.communicator_name), message);
			break;
		}
	}

	/** Reloads the conversation; later reloads of the keyboard listener scroll smoothly. */
	final void loadConversation() {
		initialLoad = false;
		EventBus.getDefault().post(new ConversationEvent(ConversationEventType.ConversationEventGetConversation));
	}

	/* Container Events Handling */

	static ContainerFacade conversationStore() {
		// Looked up afresh on every call instead of cached, so it follows the manager's current
		// facade.
		return MDService.getInstance().getManager().getContainerFacade();
	}

	static void handleContainerException(ContainerException e) {
		// Maps error code 0 to event 20000 and 6 to 20001. Any other code is logged by name and
		// shown as a confirm dialog with the generic error message. It only posts events, so
		// background handlers can call it.
		if (e.getErrorCode() == 0) {
			EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(20000));
		} else if (e.getErrorCode() == 6) {
			EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(20001));
		} else {
			Logger.warning("ConversationActivity.handleContainerException unexpected container exception "
					+ ContainerException.codeName(e.getErrorCode()), e);
			EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(20002, AppConfig.getInstance().errorMessage, false));
		}
	}

	/**
	 * Shares progressDialog with showAlertDialog. Whichever runs first is shown, and the other
	 * does nothing until dismissProgressDialog clears the field.
	 */
	private synchronized void showProgressDialog() {
		progressShown.set(true);
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, null, null);
			progressDialog.setContentView(new ProgressBar(this));
		}
	}

	private synchronized void showAlertDialog() {
		progressShown.set(true);
		if (progressDialog == null) {
			// No positive button, and cancel runs MdServiceClickListener. The AlertDialog is kept
			// in progressDialog so the status handler can close it.
			MessageDialog dialog = MessageDialog.showDialog(this, AppConfig.getInstance().alertTitle, AppConfig.getInstance().alertMessage,
					null, null, AppConfig.getInstance().cancelText, new MdServiceClickListener(this), null, null);
			dialog.showProgress();
			progressDialog = dialog.dialog;
		}
	}

	private synchronized void dismissProgressDialog() {
		// Does nothing when no dialog is open. Clearing the field lets the next show call create a
		// new dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	final void updateFilterButtons() {
		// Starts with all buttons enabled and unselected, then disables and selects the active
		// filter so it cannot be tapped again. Example: messages only disables and selects the
		// messages button and leaves the other two enabled. With both filters off, nothing is
		// selected.
		allFilterButton.setEnabled(true);
		allFilterButton.setSelected(false);

		if (showMessages && showCalls) {
			allFilterButton.setEnabled(false);
			allFilterButton.setSelected(true);
			callsFilterButton.setEnabled(true);
			callsFilterButton.setSelected(false);
			messagesFilterButton.setEnabled(true);
			messagesFilterButton.setSelected(false);
		} else if (showMessages) {
			messagesFilterButton.setEnabled(false);
			messagesFilterButton.setSelected(true);
			callsFilterButton.setEnabled(true);
			callsFilterButton.setSelected(false);
		} else if (showCalls) {
			callsFilterButton.setEnabled(false);
			callsFilterButton.setSelected(true);
			messagesFilterButton.setEnabled(true);
			messagesFilterButton.setSelected(false);
		}
	}
}
