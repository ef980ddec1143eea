package com.renmeno.mdc.Browser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmeno.mdc.MDService;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.ServerMessageHandler;

/**
 * The managed browser. Each URL is first checked with the hub's web filter; a blocked one shows
 * the blocked text instead. Visited pages go to the history. The menu opens the bookmark and
 * history lists (WebBrowserDetailActivity), adds a bookmark and clears both; the lists answer with
 * the com.renmeno.mydevice.WebBrowserActivity.message broadcast (10002 open, 10003 delete).
 */
public class WebBrowserActivity extends Activity
{
	WebView webView;
	private AutoCompleteTextView urlView;
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			onBrowserMessage(intent);
		}
	};

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webbrowser);
		setTitle(getIntent().getStringExtra("BUNDLE_TEXT_BROWSER"));
		webView = (WebView) findViewById(R.id.browserWebView);
		webView.setWebViewClient(new WebViewClient()
		{
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				openUrl(url);
				return true;
			}

			public void onPageFinished(WebView view, String url)
			{
				// The blocked text is loaded as data, which is no visit.
				if (URLUtil.isNetworkUrl(url))
				{
					BookmarkStore.getInstance().addHistory(new BookmarkEntry(url, view.getTitle()));
					showHistoryUrls();
				}
			}
		});
		urlView = (AutoCompleteTextView) findViewById(R.id.browserUrl);
		urlView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				String url = view.getText().toString().trim();
				// The suggestions are the history URLs without their scheme.
				openUrl(url.indexOf("://") == -1 ? "http://" + url : url);
				return true;
			}
		});
		showHistoryUrls();
		registerReceiver(receiver, new IntentFilter("com.renmeno.mydevice.WebBrowserActivity.message"));
	}

	protected void onDestroy()
	{
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void showHistoryUrls()
	{
		urlView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, BookmarkStore.getInstance().getHistoryUrls()));
	}

	/**
	 * The check may ask the server, so it runs off the main thread; the page or the blocked text is
	 * loaded afterwards.
	 */
	final void openUrl(final String url)
	{
		new AsyncTask<Void, Void, String>()
		{
			protected String doInBackground(Void... params)
			{
				ServerMessageHandler manager = MDService.getInstance().getManager();
				if (manager.getWebController().isUrlAllowed(url)) {
					return null;
				}
				return manager.getWebController().getBlockedText();
			}

			protected void onPostExecute(String blockedText)
			{
				if (blockedText == null) {
					webView.loadUrl(url);
				} else {
					webView.loadDataWithBaseURL(null, blockedText, "text/plain", "UTF-8", null);
				}
			}
		}.execute();
	}

	/**
	 * BROADCAST_URL_INDEX is a row of the list named by BROADCAST_LIST_TYPE.
	 */
	final void onBrowserMessage(Intent intent)
	{
		int index = intent.getIntExtra("BROADCAST_URL_INDEX", -1);
		boolean history = intent.getIntExtra("BROADCAST_LIST_TYPE", 0) == WebBrowserDetailActivity.LIST_HISTORY;
		BookmarkStore store = BookmarkStore.getInstance();
		switch (intent.getIntExtra("type", 0))
		{
			case 10002:
				BookmarkEntry entry = history ? store.getHistoryAt(index) : store.getBookmark(index);
				if (entry != null) {
					openUrl(entry.url);
				}
				break;
			case 10003:
				if (history) {
					store.removeHistory(index);
				} else {
					store.removeBookmark(index);
				}
				break;
		}
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, 1, 0, getIntent().getStringExtra("BUNDLE_TEXT_BOOKMARKS"));
		menu.add(0, 2, 0, getIntent().getStringExtra("BUNDLE_TEXT_HISTORY"));
		menu.add(0, 3, 0, getIntent().getStringExtra("BUNDLE_TEXT_ADD_BOOKMARK"));
		menu.add(0, 4, 0, getIntent().getStringExtra("BUNDLE_TEXT_CLEAR_ALL"));
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		BookmarkStore store = BookmarkStore.getInstance();
		switch (item.getItemId())
		{
			case 1:
			case 2:
				Intent intent = new Intent(this, WebBrowserDetailActivity.class);
				intent.putExtra("title", item.getTitle());
				intent.putExtra("BROADCAST_LIST_TYPE", item.getItemId() == 1 ? WebBrowserDetailActivity.LIST_BOOKMARKS : WebBrowserDetailActivity.LIST_HISTORY);
				startActivity(intent);
				return true;
			case 3:
				if (webView.getUrl() != null)
				{
					store.addBookmark(new BookmarkEntry(webView.getUrl(), webView.getTitle()));
					Toast.makeText(this, getIntent().getStringExtra("BUNDLE_TEXT_BOOKMARK_ADDED"), Toast.LENGTH_SHORT).show();
				}
				return true;
			case 4:
				store.clearBookmarks();
				store.clearHistory();
				showHistoryUrls();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
