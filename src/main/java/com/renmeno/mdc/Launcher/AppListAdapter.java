/*
 * Array adapter behind the launcher grid that binds each AppInfo to an icon-and-text row.
 * replaceItems swaps the whole content, and a null list leaves the adapter empty, which the
 * fragment uses on loader reset.
 */
package com.renmeno.mdc.Launcher;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmeno.mdc.support.R;

import java.util.ArrayList;
import java.util.Collection;

public final class AppListAdapter extends ArrayAdapter<AppInfo>
{
	private final LayoutInflater inflater;

	public AppListAdapter(Context context)
	{
		// The layout passed here is not used for rows, since getView inflates its own.
		super(context, android.R.layout.simple_list_item_2);
		inflater = LayoutInflater.from(context);
	}

	public final void replaceItems(ArrayList<AppInfo> items)
	{
		clear();
		if (items != null)
		{
			// Compatibility for earlier API levels.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				addAll(items);
			}
			else
			{
				for (AppInfo item : items)
				{
					add(item);
				}
			}
		}
	}

	public final View getView(int position, View view, ViewGroup container)
	{
		View itemView;
		if (view == null)
		{
			// The row is inflated against the container for its layout params but not attached,
			// because the grid attaches it.
			itemView = inflater.inflate(R.layout.list_item_icon_text, container, false);
		}
		else
		{
			itemView = view;
		}
		AppInfo appInfo = getItem(position);
		((ImageView)itemView.findViewById(R.id.icon)).setImageDrawable(appInfo.getIcon());
		((TextView)itemView.findViewById(R.id.text)).setText(appInfo.getLabel());
		return itemView;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public final void addAll(Collection<? extends AppInfo> items)
	{
		// ArrayAdapter.addAll exists only from Honeycomb on, so older platforms add the items one
		// at a time in the same order.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			super.addAll(items);
		}
		else
		{
			for (AppInfo item : items)
			{
				super.add(item);
			}
		}
	}
}
