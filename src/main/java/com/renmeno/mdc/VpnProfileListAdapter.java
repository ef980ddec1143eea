package com.renmeno.mdc;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmeno.android.lib.vpn.AVpnProfile;
import com.renmeno.android.lib.vpn.VpnController;
import com.renmeno.mdc.support.R;

import java.util.Vector;

/**
 * VPN profile array adapter definition for the list view activity.
 * 
 */
final class VpnProfileListAdapter extends ArrayAdapter {

	private Vector items;

	final ListViewActivity activity;
	/**
	 * Passed to each row's click listener to activate or deactivate that row's profile.
	 */
	VpnController controller;

	/**
	 * Constructor for a VPN profile list adapter.
	 * 
	 * @param view
	 *            ListViewActivity containing the profile list.
	 * 
	 * @param context
	 *            Application context for the list view.
	 * 
	 * @param data
	 *            Vector containing the VPN profiles.
	 * 
	 * @param vpnController
	 *            VpnController to interface with the VPN client.
	 */
	public VpnProfileListAdapter(ListViewActivity view, Context context,
			Vector data, VpnController vpnController) {
		super(context, R.layout.vpnrow, data);
		activity = view;
		items = data;
		controller = vpnController;
	}

	/**
	 * Worker method to handle the arrangement and presentation of list items.
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// The holder caches the row's child views so recycled rows skip findViewById.
		VpnRowHolder holder;
		/*
		 * If we were not handed an existing view, we need to load one from the
		 * layout resource.
		 */
		if (view == null) {
			final LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.vpnrow, null);
			holder = new VpnRowHolder(this);
			holder.nameView = (TextView) view.findViewById(R.id.vpnName);
			holder.typeView = (TextView) view.findViewById(R.id.vpnType);
			holder.activeIcon = (ImageView) view
					.findViewById(R.id.vpnActiveIcon);
			// Stored as the tag. Recycled views are assumed to come from this adapter and to carry
			// a VpnRowHolder.
			view.setTag(holder);
		} else {
			holder = (VpnRowHolder) view.getTag();
		}
		final AVpnProfile item = (AVpnProfile) items.get(position);
		if (item != null) {
			/* Fill in the elements of the list item from the VPN object. */
			holder.nameView.setText(item.title);
			holder.typeView.setText(item.getTypeLabel());
			// The icon is set both ways because the row may be recycled from an active profile.
			if (item.active) {
				holder.activeIcon.setVisibility(View.VISIBLE);
			} else {
				holder.activeIcon.setVisibility(View.INVISIBLE);
			}
			// A new listener on every call binds the row to its current profile.
			view.setOnClickListener(new VpnProfileClickListener(this, item));
		}

		/* Alternate the background color of the rows. */
		if (position % 2 == 0) {
			// Even positions get light blue 0xffe6f0fa and odd ones white. This is set on every
			// call because rows are recycled.
			view.setBackgroundColor(0xffe6f0fa);
		} else {
			view.setBackgroundColor(Color.WHITE);
		}
		return view;
	}
}
