/*
 * Keeps a WebView from following links itself. Both shouldOverrideUrlLoading overloads go through
 * handleUri, which sends mailto links to a compose-email intent and every other URI to a generic
 * view intent, then reports the link as handled. Only a null request or URL returns false, which
 * lets the WebView load it. Intents are started through the activity the app singleton holds at
 * call time, and any launch failure is swallowed.
 */
package com.obnomex.baseapp.webview.links;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.net.MailTo;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;

public class UrlOverrideClient extends WebViewClient {

    public static final Companion companion = new Companion();

    /**
     * Resolved on every launch rather than stored, so links open from whichever activity the app
     * currently reports.
     */
    private final P4PActivity getActivity() {
        return App.getInstance().getActivity();
    }

    private final void log(String str) {
    }

    public static final class Companion {
        private Companion() {
        }
    }

    private final boolean openInExternalBrowser(Uri uri) {
        log("openInExternalBrowser | uri: " + uri);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(uri);
        startActivity(intent);
        return true;
    }

    private final boolean sendEmail(Uri uri) {
        String to;
        log("sendEmail | uri: " + uri);
        // parse the mailto uri to get the recipient
        MailTo mailTo = MailTo.parse(uri);
        // A mailto link without a recipient still opens the composer, with one empty address in
        // the recipient list.
        if (mailTo.getTo() == null) {
            to = "";
        } else {
            to = mailTo.getTo();
        }
        log("sendEmail | to: " + to);
        Intent intent = new Intent("android.intent.action.SENDTO");
        // The bare mailto: data limits the chooser to email apps, while the actual recipient
        // travels in the EXTRA_EMAIL array.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra("android.intent.extra.EMAIL", new String[]{to});
        startActivity(intent);
        return true;
    }

    /**
     * Catches every Throwable, such as having no app for the intent, so a tapped link never
     * crashes the page. Callers still return true, so the WebView does not fall back to loading
     * the link.
     */
    private final void startActivity(Intent intent) {
        try {
            log("startActivity | intent: " + intent);
            getActivity().startActivity(intent);
        } catch (Throwable th) {
            log("startActivity | EXCEPTION: " + th);
        }
    }

    protected boolean handleUri(WebView webView, Uri uri) {
        log("handleUri | uri: " + uri + " | host: " + uri.getHost());

        String scheme = uri.getScheme();

        if (scheme != null) {
            // This is a string switch written as hash plus equals; the equals check keeps a
            // different scheme with the same hash from being treated as mailto.
            switch (scheme.hashCode()) {
                case -1081572750: // "mailto"
                    if (scheme.equals("mailto")) {
                        return sendEmail(uri);
                    }
                    break;
            }
        }
        // http, https, custom schemes and scheme-less URIs all end here and leave the app.
        return openInExternalBrowser(uri);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        // Returning false hands control back to the WebView, which then loads the request
        // normally.
        if (request == null) {
            return false;
        }
        Uri url = request.getUrl();

        if (url != null) {
            boolean override = handleUri(webView, url);
            return override;
        }
        return false;
    }

    @Override  // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView webView, String str) {
        // Overload used on older platform versions; the same routing applies to the parsed string.
        Uri uri = Uri.parse(str);
        boolean override = handleUri(webView, uri);
        return override;
    }
}
