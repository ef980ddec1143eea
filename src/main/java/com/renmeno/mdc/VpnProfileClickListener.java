package com.renmeno.mdc;

import android.view.View;

import com.renmeno.android.lib.vpn.AVpnProfile;
import com.renmeno.sync.AppConfig;

/**
 * Click listener for vpn list items to activate or deactivate a profile.
 * 
 */
final class VpnProfileClickListener implements View.OnClickListener {

	final VpnProfileListAdapter adapter;
	final AVpnProfile profile;

	/**
	 * Constructor for a VPN profile click handler.
	 * 
	 * @param vpnAdapter
	 *            VpnProfileListAdapter containing the profile list.
	 * 
	 * @param aVpnProfile
	 *            AVpnProfile represented in a row of the
	 *            list.
	 */
	VpnProfileClickListener(VpnProfileListAdapter vpnAdapter,
			AVpnProfile aVpnProfile) {
		adapter = vpnAdapter;
		profile = aVpnProfile;
	}

	/**
	 * Worker method to handle the click of a vpn profile row by starting a
	 * profile deactivation or displaying a profile activation dialog.
	 */
	@Override
	public final void onClick(View v) {
		// An inactive profile asks for credentials first. Both flags are false, so no field is
		// marked as missing.
		if (!profile.active) {
			ListViewActivity.showActivationDialog(adapter.activity,
					adapter.controller, profile, false, false);
		} else {
			ListViewActivity.showProgress(adapter.activity,
					AppConfig.getInstance().deactivatingProfileText);
			adapter.controller.backup(profile);
			adapter.activity.restart();
		}
	}
}
