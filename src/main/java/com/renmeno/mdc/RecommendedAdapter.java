/*
 * Backs the recommended-apps list, one row per PendingAction with a name, a category line and an
 * install button. displayed is what the list shows and RecommendedFilter can swap it. allItems
 * keeps a copy of the starting entries, which each filter pass searches. Each row's button gets a
 * RecommendedInstallClickListener bound to that row's item and view holder.
 */
package com.renmeno.mdc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;
import com.renmeno.sync.PendingAction;

import java.util.Vector;

final class RecommendedAdapter extends ArrayAdapter
{
	final RecommendedActivity activity;
	private Filter filter = new RecommendedFilter(this);
	/**
	 * The currently visible entries; getCount and getView read this rather than the base adapter's
	 * list.
	 */
	Vector displayed;
	/**
	 * A snapshot taken at construction, so later filtering never shrinks the searchable set.
	 */
	Vector allItems;
	
	public RecommendedAdapter(RecommendedActivity activity, Context rootContext, Vector items)
	{
		super(rootContext, R.layout.recommended_item, items);
		this.activity = activity;
		this.displayed = items;
		this.allItems = ((Vector) items.clone());
	}

	@Override
	public final int getCount()
	{
		return this.displayed.size();
	}

	@Override
	public final Filter getFilter()
	{
		return this.filter;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		AdapterViewHolder holder;
		// Only a freshly inflated row looks up its child views; recycled rows reuse the holder
		// stored in the tag.
		if (rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.recommended_item, null);
			holder = new AdapterViewHolder(this);
			holder.nameView = ((TextView) rowView.findViewById(R.id.recommendedAppLbl));
			holder.categoryView = ((TextView) rowView.findViewById(R.id.recommendedCategoryLbl));
			holder.actionButton = ((Button) rowView.findViewById(R.id.recommendedInstalBtn));
			holder.progressBar = ((ProgressBar) rowView.findViewById(R.id.recommendedInstallProgress));
			rowView.setTag(holder);
		}
		else
		{
			holder = (AdapterViewHolder) rowView.getTag();
		}
		PendingAction item = (PendingAction) this.displayed.get(position);
		holder.nameView.setText(item.getName());
		holder.categoryView.setText(item.getTitle());
		// Reset on every bind because a recycled row may still show the progress bar left by an
		// earlier install click.
		holder.progressBar.setVisibility(View.GONE);
		holder.actionButton.setVisibility(View.VISIBLE);
		holder.actionButton.setEnabled(true);
		// An item that is not yet enabled offers install; an enabled one shows the installed
		// label, and the button stays enabled in both cases.
		if (!item.isEnabled())
		{
			holder.actionButton.setText(AppConfig.getInstance().installText);
		}
		else
		{
			holder.actionButton.setText(AppConfig.getInstance().installedText);
		}
		// Replaced on each bind so the button acts on the item now in this row, not the one the
		// row showed before.
		holder.actionButton.setOnClickListener(new RecommendedInstallClickListener(this,
				item, holder));
	
		return rowView;
	}
}
