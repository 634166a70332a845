/*
 * Shows an HTML5 media package's index file in a full-screen web view. openHtml5Article passes the
 * file URI as an extra, onCreate derives a base URL by cutting the last path segment off that URI,
 * and onStart configures the view and loads it. Links under the base URL stay in the view, while
 * others are sent to an external ACTION_VIEW activity. A load error shows a dialog whose only
 * exits close the activity.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obnomex.p4p.media.MediaManifest;

import pay.res.AnalyticsEvents;
import pay.res.AnimIds;
import pay.res.BuildConfig;
import pay.res.ViewIds;

/**
 * HTML5 Web Viewer. To be applied with @see {@link com.obnomex.p4p.media.MediaManifest}
 */
public class PdfHTML5Activity extends PdfReaderBaseActivity {

    /**
     * Returns false when no HTML5 activity class is configured or when any Throwable occurs,
     * including a missing reader instance, which is logged.
     */
    public static boolean openHtml5Article(Activity launcher, MediaManifest.Html5Media article, MediaManifest manifest) {
        try {
            if (PdfReader.getInstance().html5ActivityClass == null) {
                return false;
            }
            Uri uri = Uri.fromFile(article.getIndexFile());
            if (uri == null) {
                return false;
            }
            Intent i = new Intent(launcher, PdfReader.getInstance().html5ActivityClass);
            i.putExtra("EXTRA_URI", uri.toString());
            launcher.startActivity(i);
            // The enter animation is applied unless the launcher is a reader activity whose
            // shouldInitialize returns false.
            if (!(launcher instanceof PdfReaderBaseActivity) || ((PdfReaderBaseActivity)launcher).shouldInitialize()) launcher.overridePendingTransition(AnimIds.html5OpenEnter, 0);
            return true;
        } catch (Throwable ignore) {
            Log.e(TAG, "Error launching article", ignore);
        }
        return false;
    }

    private WebView webView;
    private ProgressBar progressBar;

    private String url = null;
    /**
     * An empty prefix matches every URL, so if the base cannot be derived, all links stay in the
     * view.
     */
    private String baseUrl = "";

    public static final String TAG = PdfHTML5Activity.class.getSimpleName();

    WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            Log.i(TAG, sourceID + "/line:" + lineNumber + "/msg: " + message);
        }
    };

    private WebViewClient webViewClient = new WebViewClient() {
        // Returning true stops the web view from navigating; the external activity is tried, and
        // if none exists the link is only logged.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(baseUrl)) {
                return false;
            } else {
                Intent broswingIntent = new Intent(Intent.ACTION_VIEW);
                broswingIntent.setData(Uri.parse(url));
                try {
                    startActivity(broswingIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No activity to open link", e);
                }
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            AlertDialog.Builder b = new AlertDialog.Builder(PdfHTML5Activity.this);
            String msg = description == null ? getString(AnalyticsEvents.genericError) : description;
            msg = getString(AnalyticsEvents.loadError, msg);
            b.setMessage(msg);
            b.setNeutralButton(getString(AnalyticsEvents.closeLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeActivity(null);
                }
            });
            b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    closeActivity(null);
                }
            });
            AlertDialog dialog = b.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    };


    public void closeActivity(View v) {
        finish();
        if (shouldInitialize()) overridePendingTransition(0, AnimIds.html5CloseExit);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        closeActivity(null);
    }


    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            url = getIntent().getStringExtra("EXTRA_URI");
        } catch (Throwable ignore) {
        }
        try {
            Uri uri = Uri.parse(url);
            baseUrl = url.substring(0, url.lastIndexOf(uri.getLastPathSegment()));
        } catch (Throwable ignore) {
        }
        if (url == null) {
            finish();
            return;
        }
        setContentView(BuildConfig.html5Layout);
        webView = findViewById(ViewIds.html5WebView);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    protected void onStart() {
        // Settings are applied on every start. setBuiltInZoomControls is called twice and the
        // later true is in effect, with the on-screen buttons hidden from API 11.
        super.onStart();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= 11 ) webView.getSettings().setDisplayZoomControls(false);

        progressBar = findViewById(ViewIds.html5Progress);

        // The page loads again on every start, since onStop clears the view.
        webView.loadUrl(url);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // clearCache(false) drops only the in-memory cache and keeps disk files.
        webView.clearView();
        webView.clearCache(false);
    }

}
