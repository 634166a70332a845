package com.obnomex.p4p;

import android.app.Activity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obnomex.p4p.ui.ClickListenerHost;

/**
 * Sets up a reader page's web view for the local issue pages: their scripts and file access, and
 * full-screen views (videos) passed to the activity when it is a ClickListenerHost. The view's
 * WebViewClient is left to the caller.
 */
public class WebViewHelper {
	protected final Activity activity;
	protected final WebView webView;

	public WebViewHelper(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setDomStorageEnabled(true);
		if (activity instanceof ClickListenerHost) {
			final ClickListenerHost host = (ClickListenerHost) activity;
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onShowCustomView(View view, CustomViewCallback callback) {
					host.onShowCustomView(view, callback);
				}

				@Override
				public void onHideCustomView() {
					host.onHideCustomView();
				}
			});
		}
	}
}
