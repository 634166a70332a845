/*
 * Opens a publication: forPublications fixes the product type, and openDocument looks the
 * publication up by identifier and shows its document URL in the given WebView through
 * DocumentViewer, doing nothing when the lookup gives null.
 */
package app.data;

import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.viewer2.DocumentViewer;

public class DocumentLauncher
{
  /**
   * Static, so it is shared by all instances.
   */
  private static ProductType productType;

  public static DocumentLauncher forPublications() {
    productType = ProductType.WISProductTypePublication;
    return new DocumentLauncher();
  }

  public void openDocument(FragmentActivity activity, WebView webView, int identifier) {
    Publication publication = (Publication) ProductServices.loadProducts(activity, productType).get(identifier);
    if (publication == null) {
      return;
    }

    DocumentViewer.create()
      .setActivity(activity)
      .setWebView(webView)
      .setUrl(publication.getDocumentUrl())
      .load();
  }
}
