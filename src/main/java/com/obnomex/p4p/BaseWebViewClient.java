package com.obnomex.p4p;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import pay.engine.HandlerRegistry;
import pay.engine.UrlHandler;

/**
 * Web view client of the library's pages. Links of the purchase engine (obnomex://engine/buy/...,
 * obnomex://engine/redeem/...) are handled here and not loaded; all other links are left to the
 * subclass or the web view.
 */
public class BaseWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url == null) {
			return false;
		}
		String lowerUrl = url.toLowerCase();
		UrlHandler handler = HandlerRegistry.findHandler(lowerUrl);
		return handler != null && handler.handle(lowerUrl);
	}
}
