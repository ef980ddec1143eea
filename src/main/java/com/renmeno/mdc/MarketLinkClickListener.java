/*
 * Opens the market URL stored under PARAM_MARKET_URL in the bundle with a view intent.
 */
package com.renmeno.mdc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

final class MarketLinkClickListener implements View.OnClickListener {
	final SafeInstallActivity activity;
	final Bundle bundle;

	MarketLinkClickListener(SafeInstallActivity activity, Bundle bundle) {
		this.activity = activity;
		this.bundle = bundle;
	}

	@Override
	public final void onClick(View v) {
		String url = bundle.getString("PARAM_MARKET_URL");
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
		// The target activity is started in a new task rather than the current one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
