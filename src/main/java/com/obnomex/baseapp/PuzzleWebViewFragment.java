/*
 * Shows a puzzle page from a local file in a WebView and links the host's navigation buttons to
 * scripts in that page. onCreateView reads the file path, sudoku flag and crossword id from the
 * fragment arguments, adds a user and crossword query for non-sudoku puzzles, and loads the file.
 * The WebViewClient shows the loading indicator while pages load and sends submit-solution links
 * to a configured form URL. currentUrl is updated on each navigation the client sees, written to
 * the saved-state bundle, and restored from it in onCreate.
 */
package com.obnomex.baseapp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppWebViewClient;

import de.rponline.smartphone.R;

public class PuzzleWebViewFragment extends BaseFragment implements EventListener {
    private WebView mWebView;
    private boolean isSudoku;
    private String currentUrl = null;
    private String urlArgument;
    private View loadingIndicator;
    private final static String tag = "APP_" + PuzzleWebViewFragment.class.getSimpleName();

    /**
     * Builds the query string added to non-sudoku puzzle paths; the user id is empty when nobody
     * is logged in, so crossword id "42" with no user gives "?userId=&crosswordId=42".
     */
    private String buildUserQuery(String crosswordId) {
        String userId = "";

        if (BaseApp.getInstance().getUser() != null) {
            userId = BaseApp.getInstance().getUser().getUserId();
        }

        return "?userId=" + userId + "&crosswordId=" + crosswordId;

    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        // Only a recreated fragment receives a bundle; a fresh one keeps currentUrl null.
        if (savedState != null) {
            currentUrl = savedState.getString("mCurrentlyLoadedUrl");
        }
    }

    /**
     * Attached to the WebView in onCreateView after loadingIndicator is assigned there, so these
     * callbacks can use the indicator.
     */
    WebViewClient webViewClient = new AppWebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingIndicator.setVisibility(View.INVISIBLE);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            loadingIndicator.setVisibility(View.VISIBLE);
            // Records each navigated URL so onSaveInstanceState can store it.
            currentUrl = url;
            final String submitCrosswordPrefix = "puzzleapp://crosswords/submit-solution";

            if(url.startsWith(submitCrosswordPrefix)) {
                // Everything after the prefix is kept unchanged, so "<prefix>?a=1" yields "?a=1",
                // which is then appended to the form URL.
                String queryString = url.substring(submitCrosswordPrefix.length(), url.length());
                String formUrl = App.getInstance().getConfig().getRemoteConfig().getString("crosswordSolForm");

                // Uses the built-in form URL when remote config holds no value for this key.
                if (formUrl == null) {
                    formUrl = "https://www.newspaper.example/services/ssopartner/dailyapp/contest";
                }

                // Loads the form in the same WebView; returning true stops the WebView from
                // loading the custom-scheme URL, while any other URL returns false and loads
                // normally.
                view.loadUrl(formUrl + queryString);
                return true;
            }

            return false;
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getArguments() must not be null, so the fragment has to be created with a bundle holding
        // these keys.
        this.urlArgument = getArguments().getString("urlBundle");
        this.isSudoku = getArguments().getBoolean("isSudokuBundle");

        // A missing id defaults to "", which gives an empty crosswordId parameter.
        String crosswordId = getArguments().getString("crosswordIdBundle", "");

        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        loadingIndicator = view.findViewById(R.id.webViewProgressBar);

        mWebView = (WebView) view.findViewById(R.id.inappWebView);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript must be on for the crosswordReset and crosswordCheck calls made in uiEvent.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(webViewClient);
        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);

        // Without a path argument the WebView stays blank.
        if (urlArgument != null) {

            if (!isSudoku) {
                // The query is added to the field itself, so urlArgument then holds the full path
                // with the query.
                urlArgument += buildUserQuery(crosswordId);
            }

            mWebView.loadUrl("file://" + urlArgument );

        }
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The WebView is destroyed with its view; the next onCreateView builds a new one.
        mWebView.stopLoading();
        mWebView.destroy();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Subscribes on every resume; uiEvent returns false once the fragment is no longer added.
        EventBus.subscribe("ev_navigation_delete_btn_clicked", this);
        EventBus.subscribe("ev_navigation_check_btn_clicked", this);

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentlyLoadedUrl", currentUrl);
    }

    @Override
    public boolean isCloseable()
    {
        // Returns true when the back press was used to step back in WebView history; false lets
        // the caller close the fragment.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return false;
    }

    @Override
    public boolean uiEvent(String eventName, Object event){
        if (!isAdded()) {
            return false;
        }
        if (eventName.equals("ev_navigation_delete_btn_clicked")) {
            // Calls functions defined by the loaded puzzle page; other event names are still
            // reported as handled by returning true.
            mWebView.loadUrl("javascript:crosswordReset()");
        } else if (eventName.equals("ev_navigation_check_btn_clicked")) {
            mWebView.loadUrl("javascript:crosswordCheck()");
        }
        return true;
    }

    public boolean isSudoku() {
        return this.isSudoku;
    }
}
