package com.renmeno.mdc.Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.renmeno.android.lib.common.XmlDocumentParser;
import com.renmeno.mdc.Launcher.HomeScreenTest;
import com.renmeno.mdc.MDService;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;
import com.renmeno.sync.WebController;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private WebController web;

	private void webConfig(String xml) throws Exception {
		web.applyConfig(XmlDocumentParser.parseStream(new ByteArrayInputStream(xml.getBytes("UTF-8"))), false);
	}

	/** Ends what the hub started (web management off, which ends the browser enforcement thread). */
	@After
	public void noHub() throws Exception {
		com.renmeno.sync.Device.stop(ReflectionHelpers.<com.renmeno.sync.ServerMessageHandler>getStaticField(MDService.class, "manager"));
		ReflectionHelpers.setStaticField(MDService.class, "manager", null);
		ReflectionHelpers.setStaticField(MDService.class, "instance", null);
	}

	/** A row of the list screen opened by the browser's intent. */
	private static View row(Intent list, boolean editMode) {
		WebBrowserDetailActivity screen = Robolectric.buildActivity(WebBrowserDetailActivity.class, list).setup().get();
		if (editMode) shadowOf(screen).clickMenuItem(1);
		ListView rows = screen.findViewById(R.id.browserListView);
		View row = rows.getAdapter().getView(0, null, rows);
		return editMode ? row.findViewById(R.id.browserDeleteButton) : row;
	}

	@Test
	public void filtersPagesKeepsHistoryAndBookmarksAndOpensOrDeletesFromTheLists() throws Exception {
		BookmarkStore store = BookmarkStoreTest.reopen();
		web = HomeScreenTest.hub().getWebController();
		webConfig("<message><whitelist><domain>allowed.test</domain></whitelist></message>");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent intent = new Intent(app, WebBrowserActivity.class);
		for (String t : new String[] {"BROWSER", "HISTORY", "BOOKMARKS", "ADD_BOOKMARK", "BOOKMARK_ADDED", "CLEAR_ALL"})
			intent.putExtra("BUNDLE_TEXT_" + t, t.toLowerCase());
		WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
		assertEquals("browser", browser.getTitle());
		ShadowWebView page = shadowOf(browser.webView);
		WebViewClient client = page.getWebViewClient();
		page.performSuccessfulPageLoadClientCallbacks();

		assertTrue(client.shouldOverrideUrlLoading(browser.webView, "http://allowed.test/a"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://allowed.test/a", page.getLastLoadedUrl());
		assertEquals("http://allowed.test/a", store.getSortedHistory().get(0).url);
		client.shouldOverrideUrlLoading(browser.webView, "http://blocked.test/");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://allowed.test/a", page.getLastLoadedUrl());
		assertEquals(AppConfig.getInstance().blockedPageText, page.getLastLoadDataWithBaseURL().data);

		shadowOf(browser).clickMenuItem(3);
		assertEquals("http://allowed.test/a", store.getBookmark(0).url);
		assertEquals("bookmark_added", ShadowToast.getTextOfLatestToast());
		shadowOf(browser).clickMenuItem(1);
		Intent bookmarks = shadowOf(browser).getNextStartedActivity();
		shadowOf(browser).clickMenuItem(2);
		Intent history = shadowOf(browser).getNextStartedActivity();

		client.shouldOverrideUrlLoading(browser.webView, "http://allowed.test/b");
		shadowOf(Looper.getMainLooper()).idle();
		row(bookmarks, false).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://allowed.test/a", page.getLastLoadedUrl());
		row(bookmarks, true).performClick();
		row(history, true).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(store.hasBookmarks());
		assertEquals(1, store.getSortedHistory().size());
		assertEquals("http://allowed.test/a", store.getHistoryAt(0).url);

		store.addBookmark(new BookmarkEntry("http://allowed.test/c", null));
		shadowOf(browser).clickMenuItem(4);
		assertFalse(store.hasBookmarks() || store.hasHistory());
	}
}
