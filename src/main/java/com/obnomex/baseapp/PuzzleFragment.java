/*
 * Shows a crosswords page in a transparent web view, loading the URL from the app-state parameter
 * "crosswordsUrl" when the view is created. A missing or empty parameter leaves the web view
 * blank. The web client keeps every link inside this view and toggles the progress bar: visible
 * when a page starts or a link is followed, hidden when a page finishes.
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

import com.obnomex.p4p.App;
import com.obnomex.p4p.BaseWebViewClient;

import de.rponline.smartphone.R;

public class PuzzleFragment extends BaseFragment {

	private View progressBar;
	private WebView webView;

	private void initViews(View view) {
		progressBar = view.findViewById(R.id.webViewProgressBar);
		webView = (WebView) view.findViewById(R.id.puzzleWebView);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebViewClient(webClient);
	}

	@Override
	public int getIconResId() {
		return R.drawable.icon_header_puzzle;
	}

	@Override
	public String getHeaderTitle() {
		return getString(R.string.headerPuzzle);
	}

	WebViewClient webClient = new BaseWebViewClient() {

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

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets this WebView load the link itself rather than handing it to
			// another app.
			progressBar.setVisibility(View.VISIBLE);
			return false;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_puzzle, container,
				false);

		initViews(view);

		String url;
		// Both null and empty values skip loading, so the page stays blank with the progress bar
		// untouched.
		if ((url = App.getInstance().getAppState().getData()
			.getParameter("crosswordsUrl")) != null && !url
			.isEmpty()) {
			webView.loadUrl(url);
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
