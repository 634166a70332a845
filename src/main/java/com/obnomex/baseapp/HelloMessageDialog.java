/*
 * Shows an in-app message dialog with three web views (hello, update and end-of-life) and routes
 * "showregions" links from any of them to the region picker. A region link either shows a blocking
 * message, when the region was changed recently, or marks the region as chosen, opens the region
 * screen and dismisses the dialog. On dismiss during onboarding, the privacy dialog follows unless
 * a region was just chosen.
 */
package com.obnomex.baseapp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.BaseWebViewClient;
import com.obnomex.uilib.InappMessageDialog;

import de.rponline.smartphone.R;

public class HelloMessageDialog extends InappMessageDialog {
	private WebView helloWebView2;
	private WebView updateWebView2;
	private WebView eolWebView2;
	View topLayout;
	View toolbarLayout;
	/**
	 * Set only by RegionLinkClient when it opens the region screen, and read in onDismiss to skip
	 * the privacy dialog.
	 */
	private boolean regionChosen = false;

	private MainActivity getMainActivity() {
		return (MainActivity) App.getInstance().getActivity();
	}

	/**
	 * One instance per web view; the base client's handling runs first, and if it consumes the URL
	 * the region check is skipped.
	 */
	private class RegionLinkClient extends BaseWebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (super.shouldOverrideUrlLoading(view, url)) {
				return true;
			}

			// Prefix match, and both branches return true, so the web view never tries to load a
			// "showregions" URL itself.
			if (url.startsWith("showregions")) {
				if (BaseApp.getInstance().isRecentRegionChange()) {
					getMainActivity().showResDialog(0, R.string.homeRegionDisabledButtonMessage, R.string.ok, null);
				} else {
					// Set before dismiss() so that onDismiss sees the choice and does not open the
					// privacy dialog on top of the region screen.
					regionChosen = true;
					getMainActivity().showRegionHtmlFragment();
					dismiss();
				}
				return true;
			}
			return false;
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		helloWebView2 = (WebView) view.findViewById(R.id.HelloMessageDialog_HelloWebView);
		helloWebView2.setWebViewClient(new RegionLinkClient());
		helloWebView2.getSettings().setJavaScriptEnabled(true);
		helloWebView2.getSettings().setAllowFileAccess(true);
		updateWebView2 = (WebView) view.findViewById(R.id.HelloMessageDialog_UpdateWebView);
		updateWebView2.setWebViewClient(new RegionLinkClient());
		updateWebView2.getSettings().setJavaScriptEnabled(true);
		updateWebView2.getSettings().setAllowFileAccess(true);
		eolWebView2 = (WebView) view.findViewById(R.id.HelloMessageDialog_EOLWebView);
		eolWebView2.setWebViewClient(new RegionLinkClient());
		eolWebView2.getSettings().setJavaScriptEnabled(true);
		eolWebView2.getSettings().setAllowFileAccess(true);

		topLayout = view.findViewById(R.id.HelloMessageDialog_TopLayout);
		toolbarLayout = view.findViewById(R.id.InAppMsgToolbarLayout);
		topLayout.setVisibility(View.GONE);
		toolbarLayout.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Outside onboarding, dismissing just closes the dialog.
		if (!BaseApp.getInstance().isBoardingDone()) {
			if (!regionChosen) {
				getMainActivity().showPrivacyDialog(true);
			}
		}

		super.onDismiss(dialog);
	}
}
