/*
 * Hosts four action-bar tabs (favorites, history, phonebook, invitations) and acts as the EventBus
 * hub behind them. Fragments post refresh events, and the background-thread handlers here query
 * the container through MDService and post list events back. Failed queries become
 * SecureContainerEvent types, which the main-thread handler turns into password dialogs, spinners,
 * list refreshes or finishing the activity. Call setup runs off the main thread behind a
 * cancelable progress dialog until the call status arrives. The busy flag and progressType decide
 * which dialog is showing, and both survive recreation through the saved state and onResume.
 */
package com.renmeno.mdc.communicator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renmeno.android.lib.AMessagingObserver;
import com.renmeno.android.lib.ASipBase;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.mdc.MDService;
import com.renmeno.mdc.SecureContainerHelper;
import com.renmeno.mdc.communicator.common.CommunicatorTouchObserver;
import com.renmeno.mdc.dialog.MessageDialog;
import com.renmeno.mdc.phonebook.InvitationFragment;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;
import com.renmeno.contacts.ContainerException;
import com.renmeno.contacts.ContainerFacade;
import com.renmeno.contacts.Conversation;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import me.grantland.widget.AutofitTextView;

public class CommunicatorTabs extends SherlockFragmentActivity {
	/**
	 * Set while a blocking operation runs. The show methods only open a dialog when it is true,
	 * and dismissProgressDialog only closes one when it is false, so set or clear it before
	 * calling them.
	 */
	private final AtomicBoolean busy = new AtomicBoolean(false);
	private ActionBar.Tab favoritsTab;
	private ActionBar.Tab historyTab;
	private ActionBar.Tab phonebookTab;
	private ActionBar.Tab invitationTab;
	CommunicatorFavorits favoritsFragment;
	CommunicatorHistory historyFragment;
	CommunicatorPhonebook phonebookFragment;
	InvitationFragment invitationFragment;
	/**
	 * The single dialog tracked as the busy indicator: a ProgressDialog or the confirm dialog's
	 * underlying AlertDialog. It is null when none is shown.
	 */
	private AlertDialog progressDialog;
	/**
	 * 0 means no dialog, 1 the plain spinner and 2 the calling confirm dialog. It is saved across
	 * recreation so that onResume can reopen the same kind.
	 */
	private int progressType = 0;
	/**
	 * True between onResume and onPause. Messaging events only trigger refreshes or notices while
	 * it is set.
	 */
	private boolean resumed = false;
	/**
	 * The open password or password-change dialog. It is kept so that a second container event
	 * does not stack another one, and it is cleared by event type 20006.
	 */
	private MessageDialog messageDialog;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.messagings_tabs);

		// Starts MDService, whose getInstance() the handlers below use to reach the communicator
		// and the container.
		startService(new Intent(this, MDService.class));

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The transparent icon and empty title leave the bar to the tabs and the Up arrow.
		actionBar.setIcon(new ColorDrawable(this.getResources().getColor(
				android.R.color.transparent)));
		actionBar.setTitle(null);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Tabs
		favoritsTab = actionBar.newTab();
		historyTab = actionBar.newTab();
		phonebookTab = actionBar.newTab();
		invitationTab = actionBar.newTab();

		// Custom tab views are only displayed in portrait. Landscape falls back to the plain tab
		// text set below.
		actionBar.setDisplayShowCustomEnabled(!isLandscape());

		// Title tabs
		if (!this.isLandscape()) {
			favoritsTab.setCustomView(createTabView(AppConfig.getInstance().favoritsTabTitle));
			historyTab.setCustomView(createTabView(AppConfig.getInstance().historyTabTitle));
			phonebookTab.setCustomView(createTabView(AppConfig.getInstance().phonebookTabTitle));
			invitationTab.setCustomView(createTabView(AppConfig.getInstance().invitationsTabTitle));
		} else {
			favoritsTab.setText(AppConfig.getInstance().favoritsTabTitle);
			historyTab.setText(AppConfig.getInstance().historyTabTitle);
			phonebookTab.setText(AppConfig.getInstance().phonebookTabTitle);
			invitationTab.setText(AppConfig.getInstance().invitationsTabTitle);
		}

		// Tab Fragments
		favoritsFragment = new CommunicatorFavorits();
		historyFragment = new CommunicatorHistory();
		phonebookFragment = new CommunicatorPhonebook();
		invitationFragment = new InvitationFragment();

		// One shared listener serves all four tabs, so it can compare the old and new indices to
		// pick the slide direction.
		final TabSelectionListener tabListener = new TabSelectionListener(this);
		favoritsTab.setTabListener(tabListener);
		historyTab.setTabListener(tabListener);
		phonebookTab.setTabListener(tabListener);
		invitationTab.setTabListener(tabListener);

		// The add order must match getTabIndex (0 favorites to 3 invitations), because the saved
		// index is restored with getTabAt.
		actionBar.addTab(favoritsTab);
		actionBar.addTab(historyTab);
		actionBar.addTab(phonebookTab);
		actionBar.addTab(invitationTab);

		// Intent extras choose the first tab. The conversations flag and the call-log flag both
		// open history, and the first true flag wins.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getBoolean(
					"BUNDLE_SHOW_CONVERSATIONS", false)) {
				getSupportActionBar().selectTab(historyTab);
			} else if (extras.getBoolean(
					"BUNDLE_SHOW_INVITATIONS", false)) {
				getSupportActionBar().selectTab(invitationTab);
			} else if (extras.getBoolean(
					"BUNDLE_SHOW_CALLLOG", false)) {
				getSupportActionBar().selectTab(historyTab);
			}
		}
		// Saved state is applied after the extras, so after recreation the previously shown tab
		// wins over the intent's request.
		if (savedInstanceState != null) {
            getSupportActionBar().selectTab(getSupportActionBar().getTabAt(savedInstanceState.getInt("SAVE_TAB_IDX")));

            progressType = savedInstanceState.getInt("SAVE_PROGRESS_TYPE", 0);
			// A saved nonzero progressType means a dialog was up, so busy is restored and onResume
			// reopens that dialog.
			if (progressType != 0) {
				busy.set(true);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering here and unregistering in onStop means events posted while the activity is
		// stopped are not delivered to it.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onResume() {
		resumed = true;

		// Either closes a leftover dialog or, after recreation, rebuilds the one recorded in
		// progressType. With busy set and type 0, nothing is shown.
		if (!busy.get()) {
			dismissProgressDialog();
		} else {
			if (progressType == 1) {
				showProgressDialog();
			} else if (progressType == 2) {
				showConfirmDialog();
			}
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the selected tab as its getTabIndex value, together with the dialog kind, for
		// onCreate to restore.
		outState.putInt("SAVE_TAB_IDX", getTabIndex(getSupportActionBar().getSelectedTab()));
		outState.putInt("SAVE_PROGRESS_TYPE", progressType);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Up/Home closes the activity and still falls through to return false.
			finish();
			break;
		default:
			// Any other item goes to the fragment of the selected tab, and that fragment's result
			// is returned. If no tab matches, the item stays unhandled.
			ActionBar.Tab currentTab = getSupportActionBar().getSelectedTab();
			if (currentTab.equals(favoritsTab)) {
				return favoritsFragment.onOptionsItemSelected(item);
			} else if (currentTab.equals(historyTab)) {
				return historyFragment.onOptionsItemSelected(item);
			} else if (currentTab.equals(phonebookTab)) {
				return phonebookFragment.onOptionsItemSelected(item);
			} else if (currentTab.equals(invitationTab)) {
				return invitationFragment.onOptionsItemSelected(item);
			}
			break;
		}
		return false;
	}

	/**
	 * Runs on an EventBus background thread because the container queries may block. It gathers
	 * the top conversations plus the unread-message and missed-call counts into one
	 * FavoritsListEvent.
	 */
	public void onEventBackgroundThread(CommunicatorFavorits.FavoritsRefreshEvent event) {
		try {			
			// Request list from the container
			// Post the event with the fetched containerList to the UI
			// listener
			CommunicatorFavorits.FavoritsListEvent listEvent =
				new CommunicatorFavorits.FavoritsListEvent();
			listEvent.favorits = MDService.getInstance().getCommunicator().getContainer().getTopConversations();
			listEvent.messagesCount = MDService.getInstance().getCommunicator().getContainer().getUnreadCount();
			listEvent.callsCount = MDService.getInstance().getCommunicator().getContainer().getMissedCallCount();
			
			EventBus.getDefault().post(listEvent);
		} catch (ApiException e) {
			Logger.warning("getFavorits", e);
			// handleException either reports a container state as a SecureContainerEvent or
			// re-posts this same event so that the refresh runs again.
			handleException(e, event);
		}
	}

	public void onEventBackgroundThread(CommunicatorHistory.HistoryRefreshEvent event) {
		try {
			// Request list from the container
			// Post the event with the fetched containerList to the UI
			// listener
			CommunicatorHistory.HistoryListEvent listEvent =
				new CommunicatorHistory.HistoryListEvent();
			// The refresh event's flags and masks select the rows.
			listEvent.history = MDService.getInstance().getCommunicator().getContainer().getHistory(
					event.messages, event.calls, event.initiators, event.endStates);
			// Runs only after getHistory succeeds and before the list is posted, so it is skipped
			// when the fetch throws.
			MDService.getInstance().getCommunicator().getContainer().onHistoryLoaded();
			
			EventBus.getDefault().post(listEvent);
		} catch (ApiException e) {
			Logger.warning("getHistory", e);
			handleException(e, event);
		}
	}

	public void onEventBackgroundThread(CommunicatorPhonebook.PhonebookRefreshEvent event) {
		try {
			// Request list from the container
			// Post the event with the fetched containerList to the UI
			// listener
			CommunicatorPhonebook.PhonebookListEvent listEvent =
				new CommunicatorPhonebook.PhonebookListEvent();
			listEvent.contacts = MDService.getInstance().getCommunicator().getContainer().getContactSummaries();
			
			EventBus.getDefault().post(listEvent);
		} catch (ApiException e) {
			Logger.warning("getUnifiedContacts", e);
			// Failures take the same retry or report path as the favorites refresh.
			handleException(e, event);
		}
	}

	/**
	 * Runs on a separate async thread. It sets busy first so that the confirm dialog opened on the
	 * UI thread is allowed to show, then blocks on getCallStatus and hands the result to the main
	 * thread.
	 */
	public void onEventAsync(CommunicatorTouchObserver.CallInitEvent event) {
		busy.set(true);
		runOnUiThread(new ShowDialogRunnable(this));

		// Asynchronous processing on background thread
		final int callStatus = MDService.getInstance().getCommunicator().getCallStatus(event.user);

		// Post the call status on main thread
		EventBus.getDefault().post(new CommunicatorTouchObserver.CallInitStatusEvent(
				event.user, callStatus));		
	}
	
	public void onEventMainThread(CommunicatorTouchObserver.CallInitStatusEvent event) {
		// Busy is cleared before dismissing because dismissProgressDialog only acts when busy is
		// false.
		busy.set(false);
		dismissProgressDialog();

		final int callStatus = event.status;
		final String userName = event.user;
		// Status 1 or 2 prepares the call and opens the calling screen with that status. Status 9
		// shows nothing, 7 shows the invalid-id message, and any other value shows the generic
		// call-failed message.
		switch (callStatus) {
		case 1:
		case 2:
			MDService.getInstance().getCommunicator().prepareCall();
			ASipBase.showCallingScreen(this, userName, callStatus);
			break;
		case 9:
			break;
		default:
			final String message;
			if (callStatus == 7) {
				message = AppConfig.getInstance().invalidIdMessage;
			} else {
				message = AppConfig.getInstance().callFailedMessage;
			}
			MessageDialog.showMessage(this, this.getResources().getString(R.string.communicator_name),
					message);
			break;
		}
	}
	
	public void onEventMainThread(CommunicatorTouchObserver.HistoryInitEvent event) {
		// Opens the conversation screen for the tapped contact and passes fromSwipe as the
		// message-filter extra.
		final Intent conversationIntent = new Intent(this,
				CommunicatorActivity.class);
		conversationIntent.putExtra(
				"BUNDLE_CONVERSATION_ID", event.contact);
		conversationIntent.putExtra(
				"BUNDLE_CONVERSATION_MSG_FILTER", event.fromSwipe);
		startActivity(conversationIntent);
	}
	
	public void onEventMainThread(SecureContainerHelper.SecureContainerEvent event) {
		// Every container event first ends the busy state and closes any progress dialog, so types
		// 20003 and 20009 open a fresh spinner afterwards.
		busy.set(false);
		dismissProgressDialog();

		final ContainerFacade facade = MDService.getInstance().getCommunicator().getContainer();
		switch (event.type) {
			case 20000:
				// The guard keeps only one password dialog open at a time, and messageDialog is
				// reset only by type 20006.
				if (messageDialog == null) {
					messageDialog = SecureContainerHelper.showPasswordDialog(this, facade,
							event.message);
				}
				break;
			case 20001:
				if (messageDialog == null) {
					messageDialog = SecureContainerHelper.showPasswordChangeDialog(this, facade,
							event.message);
				}
				break;
			case 20002:
				SecureContainerHelper.showConfirmDialog(this,
						event.message, event.flag);
				break;
			case 20003:
				busy.set(true);
				showProgressDialog();
				break;
			case 20004:
			case 20005:
				// Types 20004 and 20005 close the whole tab activity.
				finish();
				break;
			case 20006:
				// After this event the dialog reference is dropped and the visible tab reloads.
				// History reloads through its fragment, and the invitations tab is not refreshed.
				messageDialog = null;
				
				final ActionBar.Tab currentTab = getSupportActionBar().getSelectedTab();
				if (currentTab.equals(favoritsTab)) {
					EventBus.getDefault().post(new CommunicatorFavorits.FavoritsRefreshEvent());
				} else if (currentTab.equals(historyTab)) {
					historyFragment.refreshList();
				} else if (currentTab.equals(phonebookTab)) {
					EventBus.getDefault().post(new CommunicatorPhonebook.PhonebookRefreshEvent());
				}
				break;
			case 20007:
				busy.set(false);
				dismissProgressDialog();
				break;
			case 20008:
				// Asks for confirmation. OK deletes the conversations through
				// DeleteConversationClickListener, and cancel has no listener.
				MessageDialog.showDialog(this, AppConfig.getInstance().deleteDialogTitle,
					AppConfig.getInstance().deleteDialogMessage, AppConfig.getInstance().okLabel,
					new DeleteConversationClickListener(this),
					AppConfig.getInstance().cancelLabel, null);
				break;
			case 20009:
				// The same 20009 event is also handled on a background thread below, which starts
				// echo calibration while this spinner shows.
				busy.set(true);
				showProgressDialog();
				break;
			default:
				// Ignore unhandled events
				break;
		}
	}

	public void onEventBackgroundThread(SecureContainerHelper.SecureContainerEvent event) {
		// This is the background counterpart for type 20009: it starts echo calibration off the
		// main thread, and the EchoCalibrationEvent handler later closes the spinner.
		switch (event.type) {
			case 20009:
				((ASipBase) MDService.getInstance().getCommunicator().getSipClient()).startEchoCalibration();
				ASipBase.doNothing();
				break;
			default:
				// Ignore unhandled events
				break;
		}
	}
	
	public void onEventMainThread(ASipBase.EchoCalibrationEvent event) {
		// Ends the spinner opened for type 20009, finishes calibration and reports the outcome.
		busy.set(false);
		dismissProgressDialog();

		final ASipBase sipClient = (ASipBase) MDService.getInstance().getCommunicator().getSipClient();
		try {
			// An ApiException here is ignored because the message below is built from the event
			// alone.
			sipClient.finishEchoCalibration();
		} catch (ApiException e) {
			// Ignored, the calibration result is shown below
		}

		String message;
		// An incomplete run gives the unavailable message. A completed but failed run appends a
		// space and event.detail to the failure message.
		if (event.completed) {
			if (event.succeeded) {
				message = AppConfig.getInstance().calibrationSuccessMessage;
			} else {
				message = AppConfig.getInstance().calibrationFailedMessage +
						' ' + event.detail;
			}
		} else {
			message = AppConfig.getInstance().calibrationUnavailableMessage;
		}
		MessageDialog.showMessage(this, AppConfig.getInstance().calibrationTitle,
				message);
	}
	
    public void onEventMainThread(CommunicatorFavorits.HistoryViewEvent event) {
   		// The filter is applied before the tab switch so that the history tab opens already
   		// filtered.
   		historyFragment.setFilter(event.messages, event.missedCalls);
    	getSupportActionBar().selectTab(historyTab);
    }	

    public void onEventMainThread(CommunicatorFavorits.FavoritsInvalidateEvent event) {
    	// Detaching and reattaching the same fragment instance rebuilds its view without creating
    	// a new fragment.
    	getSupportFragmentManager()
    		.beginTransaction()
			.detach(favoritsFragment)
			.attach(favoritsFragment)
			.commit();
    }	
	
	public void onEventMainThread(AMessagingObserver.MessagingEvent event) {
		// Identify whether the favorits, history or phonebook list should be updated
		boolean requestFavoritsRefresh = false;
		boolean requestHistoryRefresh = false;
		boolean requestPhonebookRefresh = false;
		// At most one refresh is requested per event, and only for the visible tab. Nothing
		// refreshes while paused, but a blocked event still finishes the activity.
		final ActionBar.Tab currentTab = getSupportActionBar().getSelectedTab();

		switch (event.type) {

		case MessagingEventNewMessage:
		
			if (resumed) {
				if (currentTab.equals(historyTab)) {
					requestHistoryRefresh = true;
				} else if (currentTab.equals(favoritsTab)) {
					if (event.incoming) {
						requestFavoritsRefresh = true;
					}
				} else if (event.incoming){
					try {
						String sender = AppConfig.getInstance().defaultSenderLabel
							+ ": " + event.sender;
						final Conversation conversation = 
							MDService.getInstance().getCommunicator().getContainer().getConversation(event.message);
						if (conversation != null) {
							if (conversation.fromGroup != null) {
								sender = conversation.fromGroup.groupName +
										": " + event.sender;
							} else if (conversation.fromAddress != null) {
								sender = conversation.fromAddress.displayName +
										": " + event.sender;
							}
						}
						Crouton.showText(this, sender, Style.INFO);
					} catch (Exception e) {
						Logger.warning("onEventMainThread MessagingEventNewMessage " +
								"getConversation", e);
					}
				}
			}
			break;
		
		case MessagingEventInvalidID:
		
			// Refreshes whichever of the first three tabs is visible; the invitations tab is left
			// alone.
			if (resumed) {
				if (currentTab.equals(favoritsTab)) {
					requestFavoritsRefresh = true;
				} else if (currentTab.equals(historyTab)) {
					requestHistoryRefresh = true;
				} else if (currentTab.equals(phonebookTab)) {
					requestPhonebookRefresh = true;
				}
			}
			break;		

		case MessagingEventPhonebookChanged:
			if (resumed) {
				if (currentTab.equals(favoritsTab)) {
					requestFavoritsRefresh = true;
				} else if (currentTab.equals(historyTab)) {
					requestHistoryRefresh = true;
				} else if (currentTab.equals(phonebookTab)) {
					requestPhonebookRefresh = true;
				}
			}
			break;		
		
		case MessagingEventBlocked:
			finish();
			break;
		default:
			// Ignore unhandled events
			break;
		}
		
        // Favorites and phonebook reload through the bus, and history reloads through its
        // fragment's refreshList.
        if (requestFavoritsRefresh) {
        	EventBus.getDefault().post(new CommunicatorFavorits.FavoritsRefreshEvent());
        } else if (requestHistoryRefresh) {
        	historyFragment.refreshList();
        } else if (requestPhonebookRefresh) {
        	EventBus.getDefault().post(new CommunicatorPhonebook.PhonebookRefreshEvent());
        }	
	}
	
	/**
	 * Maps a tab to its position by comparison with the tab fields and returns -1 for any other
	 * tab. The numbers must match the addTab order in onCreate.
	 */
	final int getTabIndex(ActionBar.Tab tab) {
		if (tab.equals(favoritsTab)) {
			return 0;
		} else if (tab.equals(historyTab)) {
			return 1;
		} else if (tab.equals(phonebookTab)) {
			return 2;
		} else if (tab.equals(invitationTab)) {
			return 3;
		}

		return -1;
	}	
	
	/**
	 * A ContainerException with code 0 posts type 20000, which opens the password dialog, and code
	 * 6 posts 20001, which opens the password-change dialog. Any other code is logged by its name
	 * and posts the configured containerErrorEvent type.
	 */
	final void handleException(Exception exception, Object event) {
		if (exception instanceof ContainerException) {
			final ContainerException containerException =
				(ContainerException)exception;
			if (containerException.getErrorCode() == 0) {
				EventBus.getDefault().post(
						new SecureContainerHelper.SecureContainerEvent(20000));
			} else if (containerException.getErrorCode() == 6) {
				EventBus.getDefault().post(
						new SecureContainerHelper.SecureContainerEvent(20001));
			} else {
				// Handle the container exceptions
				final String message = "ConversationActivity." +
						"handleContainerException unexpected container exception " +
						ContainerException.codeName(
								containerException.getErrorCode());
				Logger.warning(message, containerException);
				EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(
								AppConfig.getInstance().containerErrorEvent ));
			}
		} else {
			// Re-post the event after 100ms
			final Timer timer = new Timer();
			timer.schedule(new DelayedPostTask(this, event), 100);
		} 
	}
	
	/**
	 * The dialog methods are synchronized because they all read and write progressDialog and
	 * progressType. This one only opens a spinner when busy is set and no dialog is tracked.
	 */
	private synchronized void showProgressDialog() {
		if (progressDialog == null && busy.get()) {
			progressType = 1;
			// Show busy progress bar
			progressDialog = ProgressDialog.show(this, null, null);
			// Replacing the content with a bare ProgressBar leaves the dialog with no title or
			// text.
			progressDialog.setContentView(new ProgressBar(this));
		}
	}

	/**
	 * Package-visible so that ShowDialogRunnable can call it on the UI thread.
	 */
	synchronized final void showConfirmDialog() {
		if (progressDialog == null && busy.get()) {
			progressType = 2;
			final MessageDialog dialog = MessageDialog.showDialog(this,
					AppConfig.getInstance().callingDialogTitle,
					AppConfig.getInstance().callingDialogMessage,
					null,
					null,
					AppConfig.getInstance().cancelLabel,
					new RetryClickListener(this),
					null,
					null);
			
			// Show progress in the dialog
			dialog.showProgress();
			
			// Tracking the underlying dialog lets dismissProgressDialog close the confirm dialog
			// the same way as the spinner.
			this.progressDialog = dialog.dialog;
		}
	}

	private synchronized void dismissProgressDialog() {
		// Does nothing while busy, so a stale dismiss cannot close a dialog that a newer operation
		// still needs. It resets progressType to 0 so that nothing is restored later.
		if (progressDialog != null && !busy.get()) {
			progressType = 0;
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private View createTabView(final String text) {
		final TextView textView;
		// From Honeycomb on, an AutofitTextView starts at size 16 and shrinks to fit the tab;
		// older versions use a fixed size of 12.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			textView = new AutofitTextView(this);
			textView.setTextSize(16);
            ((AutofitTextView)textView).setSizeToFit();
		} else {
			textView = new TextView(this);
			textView.setTextSize(12);
		}
		// Titles are upper-cased in the device's default locale.
		textView.setText(text.toUpperCase(Locale.getDefault()));
		textView.setGravity(Gravity.CENTER);
		textView.setMaxLines(1);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		
		try {
		    // The tab_text_color resource supplies state-dependent colors. If it fails to load,
		    // the default text color stays.
		    XmlResourceParser parser = getResources().getXml(R.drawable.tab_text_color);

		    textView.setTextColor(ColorStateList.createFromXml(
		    		getResources(), parser));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		textView.setLayoutParams(params);

		return textView;
	}
	
	private boolean isLandscape() {
		final WindowManager windowManager = ((WindowManager) this
				.getSystemService(WINDOW_SERVICE));
		// Compares the default display's width with its height, so a square display counts as
		// portrait.
		return windowManager.getDefaultDisplay().getWidth() > windowManager
				.getDefaultDisplay().getHeight();
	}	
}
