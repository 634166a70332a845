/*
 * Shows one menu page (privacy, faq, legalInfo or impressum) in a web view, chosen by the key
 * passed in the "urlBundle" argument. onCreateView maps the key to a URL parameter from the app
 * state and falls back to cached HTML where one exists. currentUrl starts as that key and drives
 * the header title and icon, but the web client overwrites it with each intercepted URL and it is
 * saved across state changes. pageLoaded keeps request-based link handling off until the first
 * page has finished loading.
 */
package com.obnomex.baseapp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.baseapp.webview.links.UrlOverrideClient;
import com.obnomex.p4p.App;

import de.rponline.smartphone.R;

public class MenuWebViewFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Holds the page key at first, then the last URL the web client intercepted; onCreateView
	 * reassigns it from the arguments, so the value restored in onCreate is replaced once the view
	 * is built.
	 */
	private String currentUrl = null;
	private boolean showLastOnBack = false;
	private View progressBar;
	private WebView webView;
	/**
	 * False until the first onPageFinished; the request-based override reads it to decide whether
	 * links go through UrlOverrideClient.
	 */
	private boolean pageLoaded = false;

	private void initViews(View view) {
		progressBar = view.findViewById(R.id.webViewProgressBar);

		webView = (WebView) view.findViewById(R.id.menuWebViewWebView);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebViewClient(webClient);
	}

	@Override
	public int getIconResId() {
		// Example: "privacy" and "legalInfo" get the legal icon, while "impressum", "faq" and any
		// intercepted URL get the FAQ icon.
		switch (currentUrl) {
			case "privacy":
			case "legalInfo":
				return R.drawable.icon_header_legal;
			default:
				return R.drawable.icon_header_faq;
		}
	}

	@Override
	public String getHeaderTitle() {
		// Once currentUrl holds an intercepted URL, no case matches and the title becomes the FAQ
		// header.
		switch (currentUrl) {
			case "impressum":
				return getString(R.string.headerImpressum);
			case "privacy":
				return getString(R.string.headerLegal);
			case "legalInfo":
				return getString(R.string.headerLegalInfo);
			default:
				return getString(R.string.headerFAQ);
		}
	}

	@Override
	public boolean isTitleShown() {
		// Besides answering, this navigates: during onboarding it shows the fullscreen fragment
		// and the privacy dialog, and after onboarding it opens the kiosk unless showLastOnBack is
		// set, in which case it returns false without navigating.
		if (!BaseApp.getInstance().isBoardingDone())  {
			getMainActivity().showFullscreenFragment();
			getMainActivity().showPrivacyDialog(false);
		} else if (showLastOnBack) {
			return false;
		} else {
			getMainActivity().showKioskFragment();
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			currentUrl = savedInstanceState.getString("mCurrentlyLoadedUrl");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	WebViewClient webClient = new UrlOverrideClient() {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			progressBar.setVisibility(View.INVISIBLE);
			pageLoaded = true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Records the target before delegating, so the header switches even when the
			// superclass handles the link itself.
			currentUrl = url;

			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

			if (request != null) {
				currentUrl = request.getUrl().toString();
			}
			// Before the first page finishes, returning false lets this WebView load the request
			// itself instead of passing it to UrlOverrideClient.
			if (pageLoaded) {
				return super.shouldOverrideUrlLoading(view, request);
			}
			return false;
		}
	};


	@Override
	public void onClick(View v) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		currentUrl = getArguments().getString("urlBundle");
		// Defaults to false when the argument is absent.
		showLastOnBack = getArguments().getBoolean("showLastFragmentOnBackPressedBundle", false);

		View view = inflater.inflate(
			R.layout.fragment_menu_webview, container, false
		);

		initViews(view);

		String url;
		String html;

		// An empty or missing config URL falls back to cached HTML for "privacy", "faq" and
		// "impressum" (the state load caches the legal pages as "privacy.html" and "impressum.html"). "legalInfo" has no fallback, and an unknown key loads nothing.
		if (currentUrl != null) {
			if (currentUrl.equals("privacy")) {
				url = App.getInstance().getAppState().getData().getParameter("privacyUrl");
				if (url != null && !url.isEmpty()) {
					webView.loadUrl(url);
				} else if (null != (html = App.getInstance().getFileCache().getContent(currentUrl + ".html"))) {
					webView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
				}
			} else if (currentUrl.equals("faq")) {
				url = App.getInstance().getAppState().getData().getParameter("agbUrl");
				if (url != null && !url.isEmpty()) {
					webView.loadUrl(url);
				} else if (null != (html = App.getInstance().getFileCache().getContent(currentUrl))) {
					webView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
				}
			} else if (currentUrl.equals("legalInfo")) {
				url = App.getInstance().getAppState().getData().getParameter("datenerhebungUrl");
				if (url != null && !url.isEmpty()) {
					webView.loadUrl(url);
				}
			} else if (currentUrl.equals("impressum")) {
				url = App.getInstance().getAppState().getData().getParameter("impressumUrl");
				if (url != null && !url.isEmpty()) {
					webView.loadUrl(url);
				} else if (null != (html = App.getInstance().getFileCache().getContent(currentUrl + ".html"))) {
					webView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
				}
			}
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves whatever currentUrl holds now, which may be a followed URL rather than the
		// original key.
		outState.putString("mCurrentlyLoadedUrl", currentUrl);
	}
}
