/*
 * Starts the item's action on a RecommendedInstallThread. For an item not yet enabled, it swaps
 * the row's button for its progress bar until the row is next bound.
 */
package com.renmeno.mdc;

import android.view.View;

import com.renmeno.sync.PendingAction;

final class RecommendedInstallClickListener implements View.OnClickListener
{
	final PendingAction item;
	final AdapterViewHolder holder;
	final RecommendedAdapter adapter;
	
	RecommendedInstallClickListener(RecommendedAdapter adapter, PendingAction item, AdapterViewHolder holder)
	{
		this.adapter = adapter;
		this.item = item;
		this.holder = holder;
	}

	@Override
	public final void onClick(View v)
	{
		new RecommendedInstallThread(this).start();
		if (!this.item.isEnabled())
		{
			this.holder.actionButton.setVisibility(View.GONE);
			this.holder.progressBar.setVisibility(View.VISIBLE);
		}
	}
}
