/*
 * Front end for brochure products: opening a stored brochure's local index page in a web view,
 * listing and deleting stored brochures, and launching the brochure widget through a builder. The
 * static productType is set only by forBrochure and read by openBrochure and listBrochures, so
 * forBrochure must run before those two are used. The builder collects activity, query string,
 * region and web view. open then loads a config through ServicesLoader, builds and checks a URL
 * with ProductServices, and hands it to ViewerLauncher. The ViewerLauncher listener routes links
 * to a browser or custom tab, closes the activity, or starts the document viewer.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.viewer2.DocumentViewer;
import app.viewer2.ViewerLauncher;

import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;

import java.util.ArrayList;

public class BrochureProducts {

	private static ProductType productType;

	public static BrochureProducts forBrochure() {

		productType = ProductType.WISProductTypeBrochure;
		return new BrochureProducts();
	}

	public void openBrochure(FragmentActivity activity, WebView webView, int id)
	{
		Brochure brochure = (Brochure)(ProductServices.loadProducts(activity, productType)).get(Integer.valueOf(id));
		if (brochure == null) {
			return;
		}
		DocumentViewer.create()
				.setActivity(activity)
				.setWebView(webView)
				.setUrl(brochure.getIndexUrl())
				.load();
	}

	/**
	 * Copies the stored index values into a new list, in HashMap iteration order rather than by
	 * id; an absent or unreadable index yields an empty list.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Brochure> listBrochures(Context context) {
		ArrayList<Brochure> products = new ArrayList<Brochure>();
		ArrayList<Object> items = ProductServices.getProductList(context, productType);
		ArrayList<Brochure> brocures = (ArrayList<Brochure>)(Object)items;

		for (Brochure brochure : brocures) {
			products.add(brochure);
		}

		return products;
	}

	public void deleteBrochure(final Context context, int id)
	{
		ProductServices.deleteProduct(context, ProductType.WISProductTypeBrochure, id);
	}

	public BrochureProducts.BrochureBuilder createBuilder() {
		// Action 1 makes buildUrl produce the widget form of the URL rather than the kiosk form.
		return new BrochureProducts.BrochureBuilder(1);
	}

	public static class BrochureBuilder extends ProductServices {

		private int action;
		private WISDocumentBrowserConf browserConf;

		BrochureBuilder(int action)
		{
			this.action = action;
		}

		public BrochureProducts.BrochureBuilder setActivity(Activity actv) {

			this.activity = actv;
			// Inside this nested class the simple name resolves to the productType field inherited
			// from ProductServices, not the outer static one; this is the only place the builder
			// sets it, so setActivity must come before open.
			productType = ProductType.WISProductTypeBrochure;
			return this;
		}

		public BrochureProducts.BrochureBuilder setQueryString(String queryString)
		{
			this.queryString = queryString;
			return this;
		}
		public BrochureBuilder open() {
			if (this.activity == null) {
				Log.e("WISBrochureProduct", "Activity is null");
				return this;
			}

			// Apart from a null activity, missing attributes are only logged; buildUrl later
			// leaves null values out of the URL.
			if ((this.queryString == null) && (this.action == 1)) {
				Log.i("WISBrochureProduct", "Query string attribute is null");
			}

			if (this.region == null) {
				Log.i("WISBrochureProduct", "Region attribute is null");
			}

			if (this.slot == null) {
				Log.i("WISBrochureProduct", "Slot attribute is null");
			}

			if (this.config == null) {
				Log.i("WISBrochureProduct", "Config attribute is null");
			}

			// A config of the wrong class is reported and leaves this null, which the check below
			// turns into an early return.
			ServicesLoader.BrochureConfig brocureConfig=null;
			try {

				brocureConfig = (ServicesLoader.BrochureConfig)new ServicesLoader(activity, productType).load();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}

			if (brocureConfig == null) {
				Log.e("WISBrochureProduct", "Document is null");
				return this;
			}

			brocureConfig.setPageUrl(this.queryString);
			brocureConfig.setLogoUrl(this.region);
			if (this.slot != null) {
				brocureConfig.setSlot(this.slot);
			}
			if (this.config != null) {
				brocureConfig.setConfig(this.config);
			}
			String builtUrl = ProductServices.buildUrl(productType, brocureConfig, this.action);
			if (!ProductServices.isValidUrl(builtUrl)) {
				Log.e("WISBrochureProduct", builtUrl + " is not a valid URL");
				return this;
			}

			ViewerLauncher.getInstance()
					.setProductType(productType)
					.setWebView(this.webView)
					.setUrl(builtUrl)
					.setListener(new ViewerLauncher.Listener() {
						@Override
						public void onBrowserUrl(String url) {
							if (url == null) {
								return;
							}
							ProductServices.openInBrowser(BrochureBuilder.this.activity, url);
						}

						@Override
						public void onClose() {
							BrochureBuilder.this.activity.finish();
						}

						@Override
						public void onCustomTabUrl(String url) {
							if (url == null) {
								return;
							}
							ProductServices.openInCustomTab(BrochureBuilder.this.activity, url);
						}

						@Override
						public void onError(String url, int identifier, int type){
							// browserConf is never assigned in this class, so the viewer receives
							// null for it.
							ProductServices.startViewer(BrochureBuilder.this.activity, url, identifier, type, BrochureBuilder.this.browserConf);
						}
					})
					.open();
			return this;
		}

		public BrochureProducts.BrochureBuilder setRegion(String region){
			this.region = region;
			return this;
		}

		public BrochureProducts.BrochureBuilder setWebView(WebView wv) {
			this.webView = wv;
			return this;
		}

	}
}
