package com.obnomex.p4p.ui;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A screen that hosts the web views of its pages: WebViewHelper hands it their full-screen
 * (video) views, which the host shows in a layer of its own.
 */
public interface ClickListenerHost {

	void onShowCustomView(View fullScreenView, WebChromeClient.CustomViewCallback callback);

	void onHideCustomView();

	boolean shouldOverrideUrlLoading(WebView view, String url);
}
