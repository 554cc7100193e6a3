/*
 * Runs a web login page in a WebView and returns to the caller once the page navigates to the
 * app's callback address. The caller passes the start URL as intent data. Cookies are cleared
 * first so no earlier session carries over. The result stays RESULT_CANCELED unless the callback
 * is reached, and then the callback URL is returned as the result data.
 */
package com.galdetix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdetix.Utils.TextHelper;

public class WebViewActivity extends GaldeTixActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.webview);

		final WebView webview = (WebView) findViewById(R.id.WebView);
		setTitle(TextHelper.T(R.string.ui_authorize_jp));
		webview.getSettings().setJavaScriptEnabled(true);

		// Clear all cookies currently stored by the WebView component
		try {
			CookieSyncManager.createInstance(this);
			CookieManager manager = CookieManager.getInstance();
			manager.removeAllCookie();
		} catch (Exception e) {
			e.printStackTrace();
		}

		webview.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int progress)
			{
				// The progress indicator shows only while a load is under way and is hidden at 0
				// and at completion.
				if ((progress == 0 || progress == 100))
					toggleProgress(false);
				else
					toggleProgress(true);
			}

			public void onReceivedTitle(WebView view, String title) {
				setTitle(title);
			}

		});

		webview.setWebViewClient(new WebViewClient() {

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl)
					 {
				// loading errors are ignored
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// the login callback URL ends the flow and is handed back to the caller
				if (url != null && (url.startsWith("login://com.galdetix") || url.startsWith("http://com.galdetix")))
				{
					Intent intent = new Intent();
					intent.setData(Uri.parse(url));
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}

		});
		
		// Set before loading so that leaving by back, or closing for lack of intent data, reports
		// a cancel.
		setResult(Activity.RESULT_CANCELED);
		
		Intent intent = getIntent();
		if (intent != null && intent.getData() != null) webview.loadUrl(intent.getData().toString());
		else finish();
	}

}
