/*
 * Holds the browser package set and the enforcing flag that BrowserEnforcementThread reads.
 * setValue switches the app's own web browser activity component on or off and, when enforcement
 * turns on, starts one enforcement thread with the given reason; turning it off only clears the
 * flag so that thread exits on its next check. The constructor disables the component first. The
 * three URL methods parse a URL into host, path or port and wrap malformed input in ApiException.
 */
package com.renmeno.android.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.renmeno.clientAPI.Options;
import com.renmeno.clientAPI.ValueStore;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public final class BrowserEnforcer implements ValueStore {
	/**
	 * Entries that appear twice collapse into one when the set is built.
	 */
	private static final String[] browserPackages = {
		"com.android.browser",
		"mobi.mgeek.TunnyBrowser",
		"com.opera.browser",
		"com.skyfire.browser",
		"com.dolphin.browser.lab.en",
		"com.ninesky.browser",
		"com.dolphin.browser",
		"com.boatgo.browser",
		"com.boatbrowser.free",
		"com.cellcom.browser",
		"com.opera.mini.android",
		"com.mx.browser",
		"com.UCMobile.intl",
		"org.mozilla.firefox",
		"com.mx.browser.tablet",
		"com.android.chrome",
		"com.google.android.browser",
		"com.UCMobile",
		"com.uc.browser.hd",
		"com.tencent.mtt",
		"com.tencent.padbrowser",
		"com.tencent.qbx",
		"com.mx.browser",
		"com.mx.browser.tablet",
		"com.dolphin.browser.cn",
		"com.baidu.browser.apps",
		"org.easyweb.browser",
		"easy.browser.classic",
		"com.qihoo.padbrowser",
		"com.sec.android.app.sbrowser"
	};
	
	/**
	 * Lookups match the exact package name string returned for the foreground activity.
	 */
	HashSet browsers = new HashSet(Arrays.asList(browserPackages));
	/**
	 * Shared with the enforcement thread: set true before the thread starts and cleared to stop
	 * it.
	 */
	boolean enforcing = false;
	Context context;
	Options listener;

	public BrowserEnforcer(Context context, Options listener) {
		this.context = context;
		this.listener = listener;
		setBrowserComponentEnabled(false);
	}
	
	@Override
	public final void setValue(boolean enforce, String reason) {
		setBrowserComponentEnabled(enforce);
		if (enforce) {
			// While enforcing stays true, repeated calls start no further thread and the first
			// thread keeps its original reason.
			if (!enforcing) {
				enforcing = true;
				(new BrowserEnforcementThread(this, "Web browser enforcment thread", reason)).start();	
			}
		} else
			enforcing = false;
	}

	@Override
	public final String getValue(String url) throws ApiException {
		try {
			return new URL(url).getHost();
		} catch (MalformedURLException e) {
			Logger.fatal("getHost", e);
			throw new ApiException(e);
		}
	}

	@Override
	public final String getText(String url) throws ApiException {
		try {
			return new URL(url).getPath();
		} catch (MalformedURLException e) {
			Logger.fatal("getHost", e);
			throw new ApiException(e);
		}
	}

	@Override
	public final int getNumber(String url) throws ApiException {
		try {
			return new URL(url).getPort();
		} catch (MalformedURLException e) {
			Logger.fatal("getHost", e);
			throw new ApiException(e);
		}
	}
	
	private void setBrowserComponentEnabled(boolean enable) {
		PackageManager pm = context.getPackageManager();
		// DONT_KILL_APP keeps the running app alive when the component's enabled state changes.
		pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(), "com.renmeno.mdc.Browser.WebBrowserActivity"), enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}	
}
