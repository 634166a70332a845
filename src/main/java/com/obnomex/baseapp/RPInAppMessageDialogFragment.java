/*
 * Adjusts the in-app message dialog: its three message WebViews send "showregions" links to the
 * region chooser, and its top and toolbar layouts are hidden. dismissedByRegions records whether
 * the dialog closed through that link. onDismiss shows the main activity's overlay again only if
 * no region is selected and the dialog did not close that way.
 */
package com.obnomex.baseapp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppWebViewClient;
import com.obnomex.uilib.InAppMessageDialogFragment;

import de.rponline.smartphone.R;

public class RPInAppMessageDialogFragment extends InAppMessageDialogFragment {
    private WebView helloWebView2;
    private WebView updateWebView2;
    private WebView eolWebView2;
    View toolbarLayout2;
    View topLayout2;

    private boolean dismissedByRegions = false;

    /**
     * Casts the app's current activity, which must be a MainActivity.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) App.getInstance().getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout, so the views are looked up in its result.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        helloWebView2 = (WebView) view.findViewById(R.id.HelloMessageDialog_HelloWebView);
        // Each WebView gets its own client, but all of them set the same dismissedByRegions flag
        // on this fragment.
        helloWebView2.setWebViewClient(new RegionWebViewClient());
        helloWebView2.getSettings().setJavaScriptEnabled(true);

        updateWebView2 = (WebView) view.findViewById(R.id.HelloMessageDialog_UpdateWebView);
        updateWebView2.setWebViewClient(new RegionWebViewClient());
        updateWebView2.getSettings().setJavaScriptEnabled(true);

        eolWebView2 = (WebView) view.findViewById(R.id.HelloMessageDialog_EOLWebView);
        eolWebView2.setWebViewClient(new RegionWebViewClient());
        eolWebView2.getSettings().setJavaScriptEnabled(true);

        topLayout2 = view.findViewById(R.id.HelloMessageDialog_TopLayout);
        toolbarLayout2 = view.findViewById(R.id.InAppMsgToolbarLayout);
        topLayout2.setVisibility(View.GONE);
        toolbarLayout2.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!BaseApp.getInstance().isRegionSelected() && !dismissedByRegions) {
            getMainActivity().setOverlayVisible(true);
        }

        super.onDismiss(dialog);
    }

    private class RegionWebViewClient extends AppWebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            // Links the base client handles take priority over the regions link.
            if(super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }

            // This is a prefix match, so any URL starting with "showregions" is handled here.
            if (url.startsWith("showregions")) {
                if (BaseApp.getInstance().isRegionDisabled()) {
                    // When regions are disabled, a message is shown and the dialog stays open.
                    getMainActivity().showMessageDialog(0, R.string.homeRegionDisabledButtonMessage, R.string.ok, null);
                } else {
                    // Set before dismiss() so that onDismiss sees it and does not show the
                    // overlay.
                    dismissedByRegions = true;
                    getMainActivity().openRegions();
                    dismiss();
                }

                // Returning true keeps the WebView from trying to load the link.
                return true;
            }

            return false;
        }
    }
}
