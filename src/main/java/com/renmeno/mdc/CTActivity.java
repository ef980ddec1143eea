package com.renmeno.mdc;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Base of the main screen: an ActionBarSherlock activity (long window features, support progress
 * bar, Sherlock menus). MDService keeps the current one.
 */
public abstract class CTActivity extends SherlockActivity {
}
