/*
 * Shows the favourites list in a RecyclerView under a header with call and message badges, and
 * offers an overflow menu for echo cancellation, secure-container actions and resetting the
 * tutorial. Data arrives only over the EventBus: each resume posts a FavoritsRefreshEvent, and a
 * FavoritsListEvent handled on the main thread swaps in the list and both counts, then redraws the
 * adapter and badges. The fragment is subscribed only between onStart and onStop. onCreateView
 * must run before any event is handled, because the handler and updateBadges use the views it
 * sets.
 */
package com.renmeno.mdc.communicator;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renmeno.android.lib.ASipBase;
import com.renmeno.android.lib.AdminRemovalHandler;
import com.renmeno.mdc.MDService;
import com.renmeno.mdc.SecureContainerHelper;
import com.renmeno.mdc.communicator.common.DividerItemDecoration;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;
import com.external.storage.cache.DataStore;

import de.greenrobot.event.EventBus;

import java.util.Vector;

public final class CommunicatorFavorits extends SherlockFragment
{
	/**
	 * Posted by this fragment on every resume; it carries no data.
	 */
	public static final class FavoritsRefreshEvent
	{
	}

	/**
	 * Posted from the tutorial menu item, and only when the current list holds at least one entry.
	 */
	public static final class FavoritsInvalidateEvent {
	}

	/**
	 * Delivered to onEventMainThread, which adopts the vector reference itself and both counts as
	 * the fragment's new state.
	 */
	public static final class FavoritsListEvent
	{
		public Vector favorits;
		/** Unread messages and missed calls. */
		public int messagesCount, callsCount;
	}

	/** Opens the history filtered to messages or to missed calls. */
	public static final class HistoryViewEvent
	{
		public final boolean messages, missedCalls;

		public HistoryViewEvent(boolean messages, boolean missedCalls)
		{
			this.messages = messages;
			this.missedCalls = missedCalls;
		}
	}

	RecyclerView recyclerView;
	Vector      favorits = new Vector(); // list of favorits
	DataStore   tutorial;
	
	/**
	 * Zero until the first FavoritsListEvent, so both badges start hidden.
	 */
	private int  callsCount = 0;
	private RelativeLayout callsLayout;
	private TextView callsLabel;
	private ImageView callsBadge;
	private TextView callsBadgeLabel;
	
	private int  messagesCount = 0;
	private RelativeLayout messagesLayout;
	private TextView messagesLabel;
	private ImageView messagesBadge;
	private TextView messagesBadgeLabel;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		FavoritesAdapter adapter = new FavoritesAdapter(this);
		
		recyclerView = new RecyclerView(getSherlockActivity());
		
		recyclerView.setLayoutManager(new LinearLayoutManager(getSherlockActivity()) );
		recyclerView.setAdapter(adapter);
		recyclerView.addItemDecoration( new DividerItemDecoration(getSherlockActivity()) );

		View header = inflater.inflate(R.layout.communicator_favorits_header, null);
		callsLayout = (RelativeLayout) header.findViewById(R.id.callsLayout);
		callsLabel = (TextView) header.findViewById(R.id.callsLbl);
		callsBadge = (ImageView) header.findViewById(R.id.callsBadge);
		callsBadgeLabel = (TextView) header.findViewById(R.id.callsBadgeLbl);
		
		messagesLayout = (RelativeLayout) header.findViewById(R.id.messagesLayout);
		messagesLabel = (TextView) header.findViewById(R.id.messagesLbl);
		messagesBadge = (ImageView) header.findViewById(R.id.messagesBadge);
		messagesBadgeLabel = (TextView) header.findViewById(R.id.messagesBadgeLbl);
		
		updateBadges();
		adapter.attachHeader(header);
		
		setHasOptionsMenu(true);
		
		return recyclerView;
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		// Registering here and unregistering in onStop bound the window in which the
		// onEventMainThread handlers are called.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Posted after onStart has registered the fragment, so the fragment is already subscribed
		// when the request goes out.
		EventBus.getDefault().post(new FavoritsRefreshEvent());
	}

	@Override
	public void onStop()
	{
		EventBus.getDefault().unregister(this);
		
		super.onStop();
	}
	
	public void onEventMainThread(FavoritsListEvent favoritsListEvent)
	{
		// The list is taken by reference and may be null; the tutorial menu case checks for null
		// before using it.
		favorits = favoritsListEvent.favorits;
		
		messagesCount = favoritsListEvent.messagesCount;
		callsCount = favoritsListEvent.callsCount;
		
		// Redraws the list once the new vector is in place, then redraws the header badges from
		// the new counts.
		recyclerView.getAdapter().notifyDataSetChanged();
		updateBadges();
	}
	
	public void onEventMainThread(ASipBase.EchoCalibrationEvent echoCalibrationEvent)
	{
		// Each change of the flag invalidates the options menu, so onCreateOptionsMenu runs again
		// and the echo-cancellation item is retitled from the current state.
		setHasOptionsMenu(false);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Items 1 and 2 exist only when a SIP client was present at menu creation, and item 3 only
		// when messaging is secured; items 4 and 5 are always added.
		if(MDService.getInstance() != null && MDService.getInstance().getManager() != null)
		{
			if( MDService.getInstance().getManager().getSipClient() != null )
			{
				boolean echoCancellationOn = ((ASipBase)MDService.getInstance().getManager().getSipClient()).isEchoCancellation();
				menu.add(0, 1, 0, (echoCancellationOn ? AppConfig.getInstance().echoCancellationOnLabel : AppConfig.getInstance().echoCancellationOffLabel)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.add(0, 2, 0, AppConfig.getInstance().echoCalibrationLabel).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
			
			if( MDService.getInstance() != null && MDService.getInstance().getManager() != null && MDService.getInstance().getManager().getServiceClient() != null && MDService.getInstance().getManager().getServiceClient().isMessagingSecured() )
			{
				menu.add(0, 3, 0, AppConfig.getInstance().serviceClientLabel).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		
		menu.add(0, 4, 0, AppConfig.getInstance().secureContainerLabel).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 5, 0, AppConfig.getInstance().tutorialLabel).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
		// Reads the SIP client again without null checks, relying on item 1 having been added only
		// when it existed. The flag is inverted and stored, and the new value picks the title: if
		// cancellation was on, it becomes off and the off label is shown.
		case 1:
			{
				ASipBase sipBase = (ASipBase)MDService.getInstance().getManager().getSipClient();
				boolean echoCancellationOn = sipBase.isEchoCancellation();
				sipBase.setEchoCancellation( echoCancellationOn = !echoCancellationOn );
				
				item.setTitle( echoCancellationOn ? AppConfig.getInstance().echoCancellationOnLabel : AppConfig.getInstance().echoCancellationOffLabel );
			}break;
			
		case 2:
			{
				EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(20009));
			}break;
			
		case 3:
			{
				EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(20001));
			}break;
			
		case 4:
			{
				EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(20008));
			}break;
			
		case 5:
			{
				// Stores false under the tutorial key, then asks for invalidation only if there is
				// a non-empty list to redraw.
				new AdminRemovalHandler(getSherlockActivity()).setBoolean("COMMUNICATOR_PHONEBOOK_TUTORIAL_STORAGE", false);
				
				if(favorits != null && favorits.size() > 0)
				{
					EventBus.getDefault().post(new FavoritsInvalidateEvent());
				}
			}break;
		}
		
		return false;
	}
	
	private void updateBadges()
	{
		callsLabel.setText( AppConfig.getInstance().callsLabel );
		// A count above zero shows the badge and its number, so 3 shows "3". Zero or less hides
		// both views with INVISIBLE, which keeps their layout space.
		if( callsCount > 0 )
		{
			callsBadge.setVisibility(View.VISIBLE);
			callsBadgeLabel.setVisibility(View.VISIBLE);
			callsBadgeLabel.setText( String.valueOf(callsCount) );
		}
		else
		{
			callsBadge.setVisibility(View.INVISIBLE);
			callsBadgeLabel.setVisibility(View.INVISIBLE);
		}
		// The click listener is replaced on every call, so each update attaches a fresh instance
		// bound to this fragment.
		callsLayout.setOnClickListener(new FavoritesShowHistoryListener(this));
		
		messagesLabel.setText( AppConfig.getInstance().messagesLabel );
		if( messagesCount > 0 )
		{
			messagesBadge.setVisibility(View.VISIBLE);
			messagesBadgeLabel.setVisibility(View.VISIBLE);
			messagesBadgeLabel.setText( String.valueOf(messagesCount) );
		}
		else
		{
			messagesBadge.setVisibility(View.INVISIBLE);
			messagesBadgeLabel.setVisibility(View.INVISIBLE);
		}
		messagesLayout.setOnClickListener(new FavoritesShowAllListener(this));
	}
}
