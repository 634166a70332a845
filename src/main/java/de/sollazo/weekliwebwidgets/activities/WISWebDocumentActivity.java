package de.sollazo.weekliwebwidgets.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.viewer.Ids;
import app.viewer.ResourceIds;
import app.viewer2.DocumentViewer;

import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;

/**
 * Full-screen document viewer: shows the document at extra "brochureUrlTag" with the browser
 * config of extra "documentBrowserConf", or an error view when offline.
 */
public class WISWebDocumentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.brochureLayout);

        DocumentViewer.create()
                .setActivity(this)
                .setWebView((WebView) findViewById(Ids.webView))
                .setUrl(getIntent().getStringExtra("brochureUrlTag"))
                .setConfig((WISDocumentBrowserConf) getIntent().getSerializableExtra("documentBrowserConf"))
                .setOfflineFallback(true)
                .load();
    }
}
