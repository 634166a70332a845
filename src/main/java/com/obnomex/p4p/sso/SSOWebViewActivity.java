/*
 * Shows the SSO login page in a WebView. onCreate wipes the WebView's cache, form data and
 * history, enables JavaScript, sets the title from the intent and loads the session's login URL
 * when the entry point is "login". Every page finished on the login URL's origin gets the user's
 * profile parameters injected. A URL the session accepts as a login redirect closes the activity
 * instead of loading. Closing first runs the SSO logout if pendingLogout is set.
 */
package com.obnomex.p4p.sso;

import android.annotation.TargetApi;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;

import pay.res.AnimIds;
import app.res.ids.LayoutIds;
import pay.res.ViewIds;

/**
 * Displays the SSO login web page
 */
public class SSOWebViewActivity extends P4PActivity {

    private WebView  webView;
    private TextView titleView;
    private String   title;
    private String   entryPoint;

    /**
     * Static, so it outlives a single activity instance; closeActivity consumes it once, clearing
     * it before calling logoutSso.
     */
    private static boolean pendingLogout;

    /**
     * The view argument is not used, so the back key and the redirect handler both call this; the
     * exit plays closeExit with no enter animation.
     */
    public void closeActivity(final View v) {
        if (pendingLogout) {
            pendingLogout = false;
            App.getInstance().logoutSso();
        }
        finish();
        overridePendingTransition(0, AnimIds.closeExit);
    }

    @Override
    public void onBackPressed() {
        closeActivity(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.ssoWebView);

        webView = (WebView) findViewById(ViewIds.webView);
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.setScrollContainer(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(1);

        // setDisplayZoomControls exists only from Honeycomb on; pinch zoom stays enabled while the
        // on-screen zoom buttons are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }

        titleView = (TextView) findViewById(ViewIds.title);

        // A missing extra gives a null title, which leaves the title view empty.
        title = getIntent().hasExtra("EXTRA_TITLE") ? getIntent().getStringExtra("EXTRA_TITLE") : null;
        titleView.setText(title);

        webView.setWebViewClient(webViewClient);

        entryPoint = getIntent().getStringExtra("EXTRA_ENTRY_POINT");
        // Only the "login" entry point loads a page; any other value leaves the WebView blank.
        if (entryPoint.equals("login")) {
            webView.loadUrl(App.getInstance().getSsoSession().getLoginUrl());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private static boolean isSsoOrigin(String url) {
        Uri page = Uri.parse(url);
        Uri login = Uri.parse(App.getInstance().getSsoSession().getLoginUrl());
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(login.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(login.getHost())
                && page.getPort() == login.getPort();
    }

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished page on the SSO origin, so the profile parameters are
            // injected again on each navigation there.
            if (isSsoOrigin(url)) {
                App.getInstance().getSsoSession().injectParams(view);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        // When the session takes the URL as a login redirect, it stores the ids and the activity
        // closes; returning true stops the WebView from loading that URL, while any other URL
        // follows default loading.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (App.getInstance().getSsoSession().handleRedirect(url)) {
                closeActivity(view);
                return true;  // Don't load the redirect here
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

    };
}
