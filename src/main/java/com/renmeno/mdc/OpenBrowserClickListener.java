/*
 * Opens WebBrowserActivity, passing the browser's six label strings from AppConfig as intent
 * extras so that activity shows the configured text.
 */
package com.renmeno.mdc;

import android.content.Intent;
import android.view.View;

import com.renmeno.mdc.Browser.WebBrowserActivity;
import com.renmeno.sync.AppConfig;

final class OpenBrowserClickListener implements View.OnClickListener
{
	final MDActivity activity;
	
	OpenBrowserClickListener(MDActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		// The intent is built from the application context but started from the activity. Starting
		// it from a non-activity context would require FLAG_ACTIVITY_NEW_TASK.
		Intent browserIntent = new Intent(this.activity.getApplicationContext(), WebBrowserActivity.class);		
		browserIntent.putExtra("BUNDLE_TEXT_BROWSER", AppConfig.getInstance().browserText);
		browserIntent.putExtra("BUNDLE_TEXT_HISTORY", AppConfig.getInstance().historyText);
		browserIntent.putExtra("BUNDLE_TEXT_BOOKMARKS", AppConfig.getInstance().bookmarksText);
		browserIntent.putExtra("BUNDLE_TEXT_ADD_BOOKMARK", AppConfig.getInstance().addBookmarkText);
		browserIntent.putExtra("BUNDLE_TEXT_BOOKMARK_ADDED", AppConfig.getInstance().bookmarkAddedText);
		browserIntent.putExtra("BUNDLE_TEXT_CLEAR_ALL", AppConfig.getInstance().clearAllText);
	
		this.activity.startActivity(browserIntent);
	}
}
