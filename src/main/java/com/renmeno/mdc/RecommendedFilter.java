/*
 * Filters the adapter's entries by a case-insensitive substring match on name or title, and hands
 * the result back to the adapter for display.
 */
package com.renmeno.mdc;

import android.widget.Filter;

import com.renmeno.sync.PendingAction;

import java.util.Locale;
import java.util.Vector;

final class RecommendedFilter extends Filter
{
	final RecommendedAdapter adapter;
	
	RecommendedFilter(RecommendedAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	protected final Filter.FilterResults performFiltering(CharSequence constraint)
	{
		FilterResults newFilterResults = new FilterResults();
		// A null or empty constraint returns allItems itself, restoring the full list. Otherwise
		// "mail" keeps an entry named "Mailbox" or one titled "Email".
		if ((constraint != null) && (constraint.length() > 0))
		{
			String keyword = constraint.toString().toLowerCase(Locale.getDefault());
			Vector<PendingAction> filtered = new Vector<PendingAction>();
			for (int i = 0; i < adapter.allItems.size(); i++)
			{
				PendingAction item = (PendingAction) adapter.allItems.get(i);
				if ((item.getName().toLowerCase(Locale.getDefault()).contains(keyword))
						|| (item.getTitle() != null
							&& item.getTitle().toLowerCase(Locale.getDefault()).contains(keyword)))
				{
					filtered.add(item);
				}
			}
			newFilterResults.values = filtered;
			newFilterResults.count = filtered.size();
		}
		else
		{
			newFilterResults.values = adapter.allItems;
			newFilterResults.count = adapter.allItems.size();
		}
		return newFilterResults;
	}

	@Override
	@SuppressWarnings({ "unchecked" })
	protected final void publishResults(CharSequence constraint, FilterResults results)
	{
		// Sets displayed first, since getCount reads it. It then refills the base adapter's own
		// list with the same entries so both agree before the list redraws.
		adapter.displayed = ((Vector) results.values);
		adapter.notifyDataSetChanged();
		adapter.clear();
		for (int i = 0; i < adapter.displayed.size(); i++)
			adapter.add(adapter.displayed.get(i));
		adapter.notifyDataSetInvalidated();
	}
}
