package com.galvonex.tl334.cloudbox;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvonex.tl334.cloudbox.utility.APLog;

/**
 * Shows the web page of the "channel" extra: "faq" the questions and answers, anything else the
 * news.
 */
public class NewsActivity extends Activity
{
	private static final String TAG = NewsActivity.class.getSimpleName();

	private static final String FAQ_URL = "https://m.jalvemex.net/faq";
	private static final String NEWS_URL = "https://m.jalvemex.net/news";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		String channel = getIntent().getStringExtra("channel");
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onCreate(), channel=" + channel);
		}
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// links stay in this page
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl("faq".equals(channel) ? FAQ_URL : NEWS_URL);
	}
}
