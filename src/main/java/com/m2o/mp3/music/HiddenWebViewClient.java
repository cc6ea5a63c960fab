/*
 * Loads every link inside the same WebView instead of passing it elsewhere.
 */
package com.m2o.mp3.music;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HiddenWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
