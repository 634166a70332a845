package com.obnomex.p4p;

import android.webkit.WebView;

/**
 * Web view client that also lets the application handle a link (App.onWebUrlOverride) before the
 * web view loads it.
 */
public class AppWebViewClient extends BaseWebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (super.shouldOverrideUrlLoading(view, url)) {
			return true;
		}
		App app = App.getInstance();
		return app != null && app.onWebUrlOverride(view, url);
	}
}
