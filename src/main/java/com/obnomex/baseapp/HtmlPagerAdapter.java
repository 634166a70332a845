/*
 * Supplies the WebView pages of an HTML reader pager, one page per HtmlSection in the shared pages
 * list. createWebView inflates a page layout and attaches one PageHolder to both the root view and
 * its WebView as tags. bindWebView then attaches a section to that holder and either loads it or
 * marks it as not ready until onPageAvailable binds it again. One PageWebViewClient, shared by
 * every page, toggles the loading indicator, opens article links in a new HtmlPageAdapter, passes
 * other links to the host activity, and serves the app stylesheet with a font-size rule appended.
 * Network status events refresh the stored network state and tell each active page's script
 * whether it is online.
 */
package com.obnomex.baseapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.baseapp.util.AnalyticsTracker;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.html.HtmlReaderController;
import com.obnomex.html.WebViewPagerAdapter;
import com.obnomex.p4p.App;
import com.obnomex.p4p.WebViewHelper;
import com.obnomex.util.TextUtil;
import com.obnomex.util.NetworkMonitor;

import de.rponline.smartphone.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HtmlPagerAdapter extends WebViewPagerAdapter implements EventReceiver {
    protected List<HtmlSection> pages;
    protected PageWebViewClient webViewClient;
    /**
     * Index into HtmlPageAdapter.fontSizes that the stylesheet interception reads; the constructor
     * clamps it into that array's range.
     */
    protected int fontSizeIndex = 0;
    /**
     * Last known network type, read by updateOnlineFlag after every finished load and refreshed by
     * uiEvent.
     */
    protected NetworkMonitor.NetworkType networkState;

    /**
     * Only one instance is created per adapter, so every page's WebView shares it, and
     * lastLoadedUrl is shared across pages.
     */
    class PageWebViewClient extends WebViewClient {
        /**
         * The last URL that was opened as an article; when the same URL arrives again, the article
         * lookup is skipped and the URL goes straight to the host activity's handler.
         */
        protected String lastLoadedUrl = null;

        /**
         * Returns true when the link has been taken over, so the WebView does not load it itself.
         * For example, a request ending with the path of article 2 of the holder's section pushes
         * a new HtmlPageAdapter opened at index 2.
         */
        public boolean shouldHandleUrl(WebView webView, String requestUrl) {
            PageHolder helper = (PageHolder) webView.getTag();
            if (lastLoadedUrl == null || !requestUrl.equals(lastLoadedUrl)) {
                for (int i = 0; i < helper.page.getArticles().size(); i++) {
                    if (requestUrl.endsWith(helper.page.getArticles().get(i).getPath())) {
                        HtmlPageAdapter adapter = new HtmlPageAdapter(HtmlPagerAdapter.this.getConfig(), helper.page, pages);
                        getConfig().getActivity().pushPage(adapter, i);
                        lastLoadedUrl = requestUrl;
                        return true;
                    }
                }
            }

            // The last argument is true when the loading tag is false, that is, when the link
            // comes from a page that has finished loading rather than from one still loading.
            if (((HtmlActivity) getConfig().getActivity()).handleUrl(requestUrl, helper.page, null, !((Boolean) webView.getTag(R.id.htmlIsLoadingTagId)))) {
                return true;
            }

            return false;
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            // The flag is cleared first, so links followed after this point are passed to
            // handleUrl as coming from a finished page.
            view.setTag(R.id.htmlIsLoadingTagId, false);
            final PageHolder helper = (PageHolder) view.getTag();

            helper.onPageLoaded(view.getOriginalUrl(), url);

            // The indicator is changed on the view's queue, and any error is swallowed, for
            // example when the layout had no loading view and loadingView is null.
            view.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        helper.loadingView.setVisibility(View.INVISIBLE);
                    } catch (Throwable e) {
                    }
                }
            });

            EventPoster.post("eventWebViewLoadingFinished", view);

            // Each freshly loaded page is told the current network state, because it cannot have
            // received earlier status updates.
            updateOnlineFlag(view, helper.page);

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            view.setTag(R.id.htmlIsLoadingTagId, true);
            final PageHolder helper = (PageHolder) view.getTag();

            view.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        helper.loadingView.setVisibility(View.VISIBLE);
                    } catch (Throwable e) {
                    }
                }
            });

            EventPoster.post("eventWebViewLoadingStarted", view);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Uses the same not-ready tag that bindWebView sets for unavailable sections, and
            // records which section failed.
            view.setTag(R.id.htmlWasNotReadyToLoadTagId, ((PageHolder) view.getTag()).page);
        }

        // Serves the app stylesheet with the selected font size rule appended.
        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest resourceRequest) {

            try {
                // This overload takes a WebResourceRequest, which exists only from API 21; the
                // check matches the NewApi suppression.
                if (Build.VERSION.SDK_INT >= 21) {
                    if (resourceRequest != null && resourceRequest.getUrl() != null
                            && resourceRequest.getUrl().getLastPathSegment() != null &&
                            resourceRequest.getUrl().getLastPathSegment().equalsIgnoreCase("styles-app.min.css")) {

                        InputStream originalStream = null;

                        // File URLs are read straight from disk; any other scheme is fetched with
                        // URL.openStream. If either fails, originalStream stays null and the
                        // request falls back to default handling.
                        if (resourceRequest.getUrl().getScheme() != null && resourceRequest.getUrl().getScheme().equalsIgnoreCase("file")) {
                            try {
                                File filePath = new File(resourceRequest.getUrl().getPath());
                                originalStream = new FileInputStream(filePath);

                            } catch (Throwable e) {

                            }
                        } else {

                            URL url = null;
                            try {
                                url = new URL(resourceRequest.getUrl().toString());
                                originalStream = url.openStream();

                            } catch (Throwable e) {

                            }

                        }

                        if (originalStream != null) {

                            // If fontSizes[fontSizeIndex] were 18, this would give ".edition-view
                            // { font-size: 18px !important; }".
                            String cssForFontSize = String.format(".edition-view { font-size: %1$dpx !important; }\n", HtmlPageAdapter.fontSizes[fontSizeIndex]);

                            // SequenceInputStream reads the whole original stylesheet before the
                            // added rule, so the rule comes last in the served CSS.
                            List<InputStream> streams = Arrays.asList(originalStream, new ByteArrayInputStream(cssForFontSize.getBytes()));
                            InputStream inputStream = new SequenceInputStream(Collections.enumeration(streams));

                            return new WebResourceResponse("text/css", "utf-8", inputStream);
                        }

                    }
                }
            } catch (Throwable ex) {

            }
            // Any failure, or any request that is not for the stylesheet, lets the WebView fetch
            // the resource unchanged.
            return super.shouldInterceptRequest(view, resourceRequest);
        }

        /**
         * String-based overload for older WebViews, with the same stylesheet rewriting as the
         * request-based version.
         */
        @Override
        @SuppressWarnings("deprecation")
        public WebResourceResponse shouldInterceptRequest(WebView view, String urlStr2) {

            if (urlStr2 != null) {
                Uri uri = Uri.parse(urlStr2);

                if (uri != null && uri.getLastPathSegment() != null &&
                        uri.getLastPathSegment().equalsIgnoreCase("styles-app.min.css")) {

                    InputStream originalStream = null;

                    if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("file")) {
                        try {
                            File filePath = new File(uri.getPath());
                            originalStream = new FileInputStream(filePath);

                        } catch (Throwable e) {

                        }
                    } else {

                        URL url = null;
                        try {
                            url = new URL(urlStr2);
                            originalStream = url.openStream();

                        } catch (Throwable e) {

                        }

                    }

                    if (originalStream != null) {

                        String cssForFontSize = String.format(".edition-view { font-size: %1$dpx !important; }\n", HtmlPageAdapter.fontSizes[fontSizeIndex]);

                        List<InputStream> streams = Arrays.asList(originalStream, new ByteArrayInputStream(cssForFontSize.getBytes()));
                        InputStream inputStream = new SequenceInputStream(Collections.enumeration(streams));

                        return new WebResourceResponse("text/css", "utf-8", inputStream);
                    }

                }
            }

            return super.shouldInterceptRequest(view, urlStr2);
        }

        @SuppressLint("NewApi")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Below API 21 this overload does not run, and links go through the string overload
            // instead.
            if (Build.VERSION.SDK_INT >= 21) {

                String requestUrl = request.getUrl().toString();
                if ( shouldHandleUrl(view, requestUrl)){
                    return true;
                }

            }

            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if ( shouldHandleUrl(view, url)){
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public HtmlPagerAdapter(HtmlReaderController config, List<HtmlSection> pages) {
        super(config, false);
        this.pages = pages;
        webViewClient = new PageWebViewClient();
        // Clamp the stored font level to the available font sizes.
        fontSizeIndex = BaseApp.getInstance().getFontLevel();
        fontSizeIndex = (fontSizeIndex >= 0) ? fontSizeIndex : 0;
        fontSizeIndex = (fontSizeIndex >= HtmlPageAdapter.fontSizes.length) ? (HtmlPageAdapter.fontSizes.length - 1) : fontSizeIndex;
        // Registering here lets uiEvent receive network status changes for as long as this adapter
        // is registered.
        EventPoster.register("evNetworkMonitorStatusUpdate", this);
        networkState = NetworkMonitor.getInstance().getNetworkType();
    }

    private String getDefaultRessortUrl() {
        return getHostActivity().getString(R.string.defaultRessortUrlStringProd);
    }

    /**
     * Builds a javascript: URL that calls EditionApp.setOnlineFlag with false only when there is
     * no network; loading that URL runs the script in the current page.
     */
    private void updateOnlineFlag(WebView view, HtmlSection page) {

        //Offline In WebView Monitoring
        String javascriptString = "javascript:";

        if (networkState == NetworkMonitor.NetworkType.NONE) {
            javascriptString += "EditionApp.setOnlineFlag(false);\n";
        } else {
            javascriptString += "EditionApp.setOnlineFlag(true);\n";
        }
        view.loadUrl(javascriptString);
    }

    @Override
    protected View createWebView(ViewGroup container) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.html_reader_page, container, false);
        final PageHolder helper = new PageHolder();
        helper.webView = ((WebView) view.findViewById(R.id.htmlPageWebView));
        helper.webView.setWebViewClient(webViewClient);
        helper.webView.getSettings().setJavaScriptEnabled(true);
        helper.webView.getSettings().setAllowFileAccess(true);

        helper.loadingView = view.findViewById(R.id.htmlPageLoading);

        if (helper.loadingView != null) {
            helper.loadingView.setVisibility(View.VISIBLE);
        }

        // Both views carry the same holder: bindWebView and getItemPosition read it from the root
        // view, and the WebViewClient callbacks read it from the WebView.
        view.setTag(helper);
        helper.webView.setTag(helper);

        new WebViewHelper(this.getHostActivity(), helper.webView);

        return view;
    }

    @Override
    public void onPageSelected(int newLoopPosition) {
        super.onPageSelected(newLoopPosition);
        // Posts the selected section's start id, then tracks the screen by pager position.
        EventPoster.post("htmlReaderItemSelected", pages.get(newLoopPosition).getStartId());
        AnalyticsTracker.INSTANCE.trackScreen("Page: " + newLoopPosition);

    }

    public class PageHolder {
        HtmlSection page;
        WebView webView;
        String url;
        View loadingView;
        boolean reloadPending = false;

        /**
         * For file URLs, the section file is read and a body font-size rule is inserted before the
         * closing head tag. For example, level 3 gives 230%, and a level outside 0 to 3 keeps 85%.
         * If reading fails, htmlData stays null and the URL is loaded directly; otherwise the URL
         * serves as the base URL, so relative links still resolve.
         */
        public void loadPage(String url) {
            this.url = url;
            String htmlData = null;
            if (url.startsWith("file://")) {
                try {
                    int fcLvl = BaseApp.getInstance().getFontLevel();
                    String fcString = "85";
                    switch (fcLvl) {
                        case 0:
                            fcString = "70";
                            break;
                        case 1:
                            fcString = "85";
                            break;
                        case 2:
                            fcString = "100";
                            break;
                        case 3:
                            fcString = "230";
                            break;
                        default:
                            break;
                    }
                    htmlData = TextUtil.readText(page.getFile());
                    htmlData = htmlData.replace("</head>", "<style>body {font-size:" + fcString + "%;}</style></head>");
                } catch (Exception e) {
                }
            }
            if (htmlData != null) {
                webView.loadDataWithBaseURL(url, htmlData, "text/html; charset=utf-8", "utf-8", null);

            } else {
                webView.loadUrl(url);
            }

        }

        /**
         * Clears history after the first load that follows a rebind, and whenever the page is back
         * at its own start URL, so back navigation stays within this section.
         */
        public void onPageLoaded(String url, String currentUrl) {
            if (reloadPending || currentUrl.equals(this.url)) {
                reloadPending = false;
                webView.clearHistory();
            }
        }

        /**
         * Clears now, and sets a flag so that onPageLoaded clears again once the newly requested
         * page has finished.
         */
        public void resetHistory() {
            reloadPending = true;
            webView.clearHistory();
        }

    }

    @Override
    protected void bindWebView(View view, int position) {
        final HtmlSection page = pages.get(position);

        final PageHolder helper = (PageHolder) view.getTag();

        helper.webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    helper.loadingView.setVisibility(View.VISIBLE);
                } catch (Throwable e) {
                }
            }
        });

        helper.page = page;

        // A recycled holder may still be loading its previous section, so that load is stopped
        // before the new section is attached.
        helper.webView.onResume();
        helper.webView.stopLoading();

        helper.resetHistory();
        // Unavailable sections are only tagged; onPageAvailable rebinds the current page once its
        // content arrives.
        if (page.isAvailable()) {
            helper.webView.setTag(R.id.htmlWasNotReadyToLoadTagId, null);
            helper.loadPage(page.getUrl());

        } else {
            helper.webView.setTag(R.id.htmlWasNotReadyToLoadTagId, page);
        }
    }

    public HtmlActivity getHostActivity() {
        return (HtmlActivity) this.getConfig().getActivity();
    }

    /**
     * Html.fromHtml turns the markup into styled text for the share intent; returns false if
     * building or starting the chooser throws.
     */
    public boolean shareText(String data) {
        try {

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(data));
            getHostActivity().startActivity(Intent.createChooser(shareIntent, getHostActivity().getString(R.string.share_mail_choose_app)));
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public int getPageCount() {
        return pages.size();
    }

    @Override
    public boolean hasBookmark(int position) {
        return false;
    }

    /**
     * Maps a page view back to its section's index in pages. It returns -2 for anything that is
     * not a view tagged with a PageHolder, or whose section is no longer in the list.
     */
    @Override
    public int getItemPosition(Object object) {
        if (!(object instanceof View)) {
            return -2;
        }

        Object tag = ((View) object).getTag();

        if (tag instanceof PageHolder) {
            PageHolder page = (PageHolder) tag;
            int index = pages.indexOf(page.page);

            if (index < 0) {
                return -2;
            } else {
                return index;
            }
        } else {
            return -2;
        }

    }

    /**
     * Despite its name, this builds a share URL for the page's section and opens the share
     * chooser. The template's two slots are filled with the group id and the URL-encoded type
     * name, in that order. It returns true even when shareText reports a failure, and false only
     * if building the URL throws.
     */
    @Override
    public boolean canShowPage(int position) {
        try {
            HtmlSection page = pages.get(position);

            String ressortUrl = App.getInstance().getAppState().getData().getParameter("ressortShareUrl");
            if (ressortUrl == null || ressortUrl.isEmpty()) {
                ressortUrl = getDefaultRessortUrl();
            }

            ressortUrl = String.format(ressortUrl, getHostActivity().getGroupId(), URLEncoder.encode(page.getTypeName()));

            shareText(ressortUrl);
            return true;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean uiEvent(String event, Object object) {
        // Without an attached pager, the event is not consumed.
        if (pager == null) {
            return false;
        }

        if (event.equals("evNetworkMonitorStatusUpdate")) {
            networkState = NetworkMonitor.getInstance().getNetworkType();

            // Each holder is updated inside its own try block, so a failing cast or null view
            // skips only that holder.
            for (WebPageHolder view : activeHolders) {
                try {
                    PageHolder holder = (PageHolder) view.getView().getTag();

                    if (networkState == NetworkMonitor.NetworkType.NONE) {
                        holder.webView.loadUrl("javascript:EditionApp.setOnlineFlag(false);\n");
                    } else {
                        holder.webView.loadUrl("javascript:EditionApp.setOnlineFlag(true);\n");
                    }

                } catch (Throwable ex) {

                }
            }
            return true;
        }

        return false;
    }

    @Override
    public void setPrimaryItem(android.view.ViewGroup container, int position,
                               Object object) {
        super.setPrimaryItem(container, position, object);

        // Tells the host activity which WebView is now on screen, each time the primary item is
        // set.
        WebView currentWeb = WebViewPagerAdapter.findWebView(this.getLatestView());
        ((HtmlActivity) this.getConfig().getActivity()).setDisplayedWebView(currentWeb);

    }

    @Override
    public void onPageAvailable(int section, int item, boolean[] which) {
        // Only a newly available item at the current page is rebound; other positions are bound
        // when they are next shown.
        if (item == this.getCurrentPage()) {
            View view = this.getLatestView();

            bindWebView(view, this.getCurrentPage());
        }
    }
}
