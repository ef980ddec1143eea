package com.renmeno.mdc;

import android.view.View;

import com.renmeno.android.lib.vpn.AVpnProfile;
import com.renmeno.android.lib.vpn.VpnController;
import com.renmeno.mdc.dialog.MessageDialog;
import com.renmeno.sync.AppConfig;

/**
 * Click listener for vpn activation dialogs to confirm activation.
 * 
 */
final class ActivateProfileClickListener implements View.OnClickListener {

	final ListViewActivity activity;
	final MessageDialog inputs;
	final VpnController controller;
	final AVpnProfile profile;

	/**
	 * Constructor for a VPN profile activation click handler.
	 * 
	 * @param view
	 *            ListViewActivity containing the profile list.
	 * 
	 * @param messageDialog
	 *            MessageDialog containing inputs for username and password.
	 * 
	 * @param vpnController
	 *            VpnController used to perform the activation.
	 * 
	 * @param aVpnProfile
	 *            AVpnProfile to be activated.
	 */
	ActivateProfileClickListener(ListViewActivity view,
			MessageDialog messageDialog, VpnController vpnController, AVpnProfile aVpnProfile) {
		activity = view;
		inputs = messageDialog;
		controller = vpnController;
		profile = aVpnProfile;
	}

	/**
	 * Worker method to handle the click of the activate button by calling the
	 * VpnController instance to initiate a profile activation.
	 */
	@Override
	public final void onClick(View v) {
		// The first input holds the username despite its field name; the second holds the
		// password.
		final String username = inputs.firstPasswordInput.getText()
				.toString();
		final String password = inputs.secondPasswordInput.getText()
				.toString();

		// Both values must be non-empty. Otherwise the dialog is shown again, with flags marking
		// which of the two was empty.
		if (username.length() > 0 && password.length() > 0) {
			// Progress is shown before activation starts; the controller reports failures to the
			// activity as its listener. update takes the password before the user name.
			ListViewActivity.showProgress(activity, AppConfig.getInstance().activatingProfileText);
			controller.update(profile, password, username);
		} else {
			ListViewActivity.showActivationDialog(activity, controller, profile,
					username.length() == 0, password.length() == 0);
		}
	}
}
