package com.renmeno.mdc;

import android.view.View;

import com.renmeno.error.ApiException;

/**
 * Click listener that loads the password policy.
 * 
 */
final class PasswordPolicyClickListener implements View.OnClickListener {

	final MDActivity activity;
	
	/**
	 * Constructor for a password policy click listener.
	 * 
	 * @param mdActivity
	 *            MDActivity handling the click.
	 */
	PasswordPolicyClickListener(MDActivity mdActivity) {
		activity = mdActivity;
	}

	/**
	 * Worker method to handle the click by preparing the activity and loading
	 * the password policy.
	 */
	@Override
	public final void onClick(View v) {
		// The activity is prepared before the policy loads. A failed load is ignored and the
		// activity stays prepared.
		MDActivity.prepareForPolicy(activity);
		try {
			MDService.getEnterpriseManager().getPasswordPolicy().load();
		} catch (final ApiException ignored) {
		}
	}
}
