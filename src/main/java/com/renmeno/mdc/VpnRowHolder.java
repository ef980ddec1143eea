package com.renmeno.mdc;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * View holder for rapid assembly of VPN profile lists.
 * 
 */
final class VpnRowHolder {
	/**
	 * Filled once when the row is inflated, then read on every reuse of that row.
	 */
	TextView nameView;
	TextView typeView;
	ImageView activeIcon;
	final VpnProfileListAdapter adapter;

	/**
	 * Constructor for a VPN profile view holder.
	 * 
	 * @param vpnAdapter
	 *            VpnProfileListAdapter containing the profile list.
	 */
	VpnRowHolder(VpnProfileListAdapter vpnAdapter) {
		adapter = vpnAdapter;
	}
}
