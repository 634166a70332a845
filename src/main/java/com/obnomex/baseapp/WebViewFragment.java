package com.obnomex.baseapp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.p4p.App;
import com.obnomex.p4p.BaseWebViewClient;
import com.obnomex.util.FileUtils;

import de.rponline.smartphone.R;

import java.io.File;

public class WebViewFragment extends BaseFragment {

    WebView webView;
    View progressBar;

    String url;

    String loadedUrl = null;

    /**
     * If the WebView has history, this steps back one page and returns true. Otherwise it returns
     * false and changes nothing.
     */
    @Override
    public boolean isTitleShown() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The restored value is only written back by onSaveInstanceState, and onCreateView still
        // loads the content from the argument.
        if (savedInstanceState != null) {
            loadedUrl = savedInstanceState.getString("mCurrentlyLoadedUrl");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // This throws if the fragment was created without arguments.
        this.url = getArguments().getString("urlBundle");

        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        progressBar = view.findViewById(R.id.webViewProgressBar);
        webView = (WebView) view.findViewById(R.id.inappWebView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(webViewClient);

        if (this.url != null) {

            // The "http" prefix covers https as well.
            if (this.url.startsWith("http") || this.url.startsWith("file://")) {
                webView.getSettings().setSupportZoom(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.loadUrl(this.url);
            } else {

                //Not a URL - Could be HTML Code?
                File fo = null;

                try {
                    // Every call overwrites the same temp.html. Any exception leaves fo null,
                    // which leads to the inline fallback.
                    FileUtils.writeTextToChild(App.getInstance().getCacheDir(), "temp.html", this.url);
                    fo = new File(App.getInstance().getCacheDir().getAbsolutePath() + "/temp.html");
                } catch (Exception e) {
                    // fall back to loading the HTML directly below
                }

                if (fo != null && fo.exists()) {
                    webView.loadUrl("file://" + fo.getAbsolutePath());
                } else {
                    webView.loadDataWithBaseURL(null, this.url, "text/html; charset=utf-8", "utf-8", null);
                }
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // webView is used without a null check, so onCreateView must have run.
        super.onDestroyView();
        webView.stopLoading();
        webView.destroy();
    }

    WebViewClient webViewClient = new BaseWebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            progressBar.setVisibility(View.VISIBLE);
            loadedUrl = url;
            // Returning false lets the WebView load the URL itself, so this method only shows the
            // progress bar and records the URL.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentlyLoadedUrl", loadedUrl);
    }
}
