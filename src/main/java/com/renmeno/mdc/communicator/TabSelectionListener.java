/*
 * Swaps the fragment in fragment_container to match the selected action-bar tab, sliding it in
 * from the direction of travel. lastPosition remembers the previous index and starts at -1, so the
 * first selection gets no animation. Reselecting and unselecting a tab do nothing.
 */
package com.renmeno.mdc.communicator;

import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.renmeno.mdc.support.R;

final class TabSelectionListener implements
		ActionBar.TabListener {
	final CommunicatorTabs tabs;
	
	public int lastPosition;
	
	TabSelectionListener(final CommunicatorTabs tabs) {
		this.tabs = tabs;
		this.lastPosition = -1;
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction ft) {

		final int index = tabs.getTabIndex(tab);
		if (lastPosition != -1) {
			// Moving to a higher index, for example from history (1) to invitations (3), slides in
			// from the right; a lower index slides in from the left.
			if (index > lastPosition) {
				ft.setCustomAnimations(R.anim.right_slide_in,
						R.anim.left_slide_out);
			} else {
				ft.setCustomAnimations(R.anim.left_slide_in,
						R.anim.right_slide_out);
			}
		}
		ft.replace(
				R.id.fragment_container,
				index == 0 ? tabs.favoritsFragment
						: index == 1 ? tabs.historyFragment
						: index == 2 ? tabs.phonebookFragment
						: index == 3 ? tabs.invitationFragment
						: null);
		lastPosition = index;
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction ft) {
	}
}
