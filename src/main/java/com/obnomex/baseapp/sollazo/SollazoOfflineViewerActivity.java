/*
 * Full-screen viewer for one offline item. It hides the action bar, inflates the layout, reads a
 * brochure id and a product type code from the launching intent, and hands the layout's single
 * WebView to either the brochure opener or the publication launcher.
 */
package com.obnomex.baseapp.sollazo;

import android.os.Bundle;
import android.webkit.WebView;

import com.obnomex.p4p.P4PActivity;

import app.data.BrochureProducts;
import app.data.DocumentLauncher;
import app.data.ProductType;

import de.rponline.smartphone.R;

public class SollazoOfflineViewerActivity extends P4PActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        setContentView(R.layout.sollazo_offline_viewer_activity);

        // A missing extra yields 0 for both values, and that id and type code are still passed on.
        int brochureId =  getIntent().getIntExtra("brochureIdTag", 0);
        int productTypeValue = getIntent().getIntExtra("productTypeTag", 0);
        ProductType productType = ProductType.fromValue(productTypeValue);
        switch (productType) {
            case  WISProductTypeBrochure:
                BrochureProducts.forBrochure().openBrochure(this, (WebView) findViewById(R.id.wvOfflineBrochure), brochureId);
                break;
            case  WISProductTypePublication:
                DocumentLauncher.forPublications().openDocument(this, (WebView) findViewById(R.id.wvOfflineBrochure), brochureId);
                break;
            // Any other product type leaves the WebView blank; nothing is opened.
            default:
                break;
        }
    }
}
