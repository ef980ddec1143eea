/*
 * Shows the contact list in a RecyclerView with a collapsible search action that filters it.
 * Contacts arrive over the EventBus: each resume posts a PhonebookRefreshEvent and collapses the
 * search, and a PhonebookListEvent replaces allContacts. filteredContacts is the working list. It
 * becomes a copy of allContacts after each new list or search collapse, and is rebuilt by
 * substring match on each query change.
 */
package com.renmeno.mdc.communicator;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.renmeno.mdc.communicator.common.DividerItemDecoration;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;
import com.renmeno.contacts.ExtendedAddress;
import com.external.storage.cache.DataStore;

import de.greenrobot.event.EventBus;

import java.util.Locale;
import java.util.Vector;

public final class CommunicatorPhonebook extends SherlockFragment implements MenuItem.OnActionExpandListener, SearchView.OnQueryTextListener
{
	public static final class PhonebookRefreshEvent
	{
	}

	public static final class PhonebookListEvent
	{
		public Vector contacts;
	}

	private RecyclerView recyclerView;
	
	private MenuItem searchMenuItem;
	
	DataStore tutorial;

	/**
	 * allContacts holds the full list; filteredContacts is package-private and is rebuilt from it,
	 * never as the same Vector object.
	 */
	private Vector allContacts     = new Vector();
	Vector filteredContacts        = new Vector();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		recyclerView = new RecyclerView(getSherlockActivity());
		
		recyclerView.setLayoutManager(new LinearLayoutManager(getSherlockActivity()) );
		recyclerView.setAdapter(new PhonebookAdapter(this));
		recyclerView.addItemDecoration( new DividerItemDecoration(getSherlockActivity()) );
		
		setHasOptionsMenu(true);
		return recyclerView;
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		EventBus.getDefault().post(new PhonebookRefreshEvent());
		
		if(searchMenuItem != null)
		{
			// Collapsing triggers onMenuItemActionCollapse, which resets the filter, so a resumed
			// screen starts unfiltered.
			searchMenuItem.collapseActionView();
		}
	}

	@Override
	public void onStop()
	{
		EventBus.getDefault().unregister(this);
		
		super.onStop();
	}
	
	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		SearchView searchView = new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
		searchView.setOnQueryTextListener(this);
		
		searchMenuItem = menu.add( AppConfig.getInstance().searchLabel ).setIcon(R.drawable.search).setActionView(searchView).setOnActionExpandListener(this);
		searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}
	
	@Override
	public boolean onQueryTextSubmit(String s)
	{
		// Filtering already happens on every keystroke, so submit has nothing left to do and
		// reports the event as handled.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) 
	{
		// A null query becomes empty, and since every string contains the empty string, all
		// contacts then pass.
		String search = newText != null ? newText.toLowerCase(Locale.US) : "";
    
		filteredContacts.clear();
    
		for (int i = 0; i < allContacts.size(); i++) 
		{
			ExtendedAddress extendedAddress = (ExtendedAddress)allContacts.get(i);
			// Case-insensitive substring match on name or email: "ann" keeps a contact named
			// "Joanna".
			if (extendedAddress.displayName.toLowerCase(Locale.US).contains(search) || extendedAddress.email.toLowerCase(Locale.US).contains(search)) 
			{
				filteredContacts.add(extendedAddress);
			}
		}
		
		refreshList();
		return true;
	}
	
	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}
	
	@Override
	public boolean onMenuItemActionCollapse(MenuItem item)
	{
		// A shallow clone, so the clear() in onQueryTextChange empties only the copy, not
		// allContacts.
		filteredContacts = (Vector)allContacts.clone();
		refreshList();
		return true;
	}
	
	public void onEventMainThread(PhonebookListEvent phonebookListEvent)
	{
		allContacts = phonebookListEvent.contacts;
		
		// Cloned for the same reason as on collapse; the contact objects themselves stay shared
		// between both vectors.
		filteredContacts = (Vector)allContacts.clone();
		refreshList();
	}
	
	private void refreshList()
	{
		recyclerView.getAdapter().notifyDataSetChanged();
	}
}
