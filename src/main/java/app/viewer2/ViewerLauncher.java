package app.viewer2;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.data.ProductType;

/**
 * Shows the online product widget (e.g. the brochure strip of the kiosk) in a given WebView. The
 * widget page talks back through the JavaScript object "SollazoWebInterface", whose calls go to
 * the listener: open a link in the browser or in a custom tab, close, or open a document
 * (URL, identifier, product type) in the full-screen viewer.
 */
public class ViewerLauncher {

	public interface Listener {
		void onBrowserUrl(String url);

		void onClose();

		void onCustomTabUrl(String url);

		/** The widget hands over a document to show in the full-screen viewer. */
		void onError(String url, int identifier, int type);
	}

	public class JsBridge {
		@JavascriptInterface
		public void openExternalWebBrowser(String url) {
			if (listener != null) {
				listener.onBrowserUrl(url);
			}
		}

		@JavascriptInterface
		public void openInternalWebBrowser(String url) {
			if (listener != null) {
				listener.onCustomTabUrl(url);
			}
		}

		@JavascriptInterface
		public void closeBrochureViewer() {
			if (listener != null) {
				listener.onClose();
			}
		}

		@JavascriptInterface
		public void openDocumentViewer(String url, int identifier, int productType) {
			if (listener != null) {
				listener.onError(url, identifier, productType);
			}
		}
	}

	private static ViewerLauncher instance;

	private ProductType productType;
	private WebView webView;
	private String url;
	private Listener listener;

	public static ViewerLauncher getInstance() {
		if (instance == null) {
			instance = new ViewerLauncher();
		}
		return instance;
	}

	public ViewerLauncher setProductType(ProductType productType) {
		this.productType = productType;
		return this;
	}

	public ViewerLauncher setWebView(WebView webView) {
		this.webView = webView;
		return this;
	}

	public ViewerLauncher setUrl(String url) {
		this.url = url;
		return this;
	}

	public ViewerLauncher setListener(Listener listener) {
		this.listener = listener;
		return this;
	}

	@SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
	public void open() {
		if (this.webView == null || this.url == null) {
			Log.e("WISViewerLauncher", "WebView or URL is null (" + this.productType + ")");
			return;
		}
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setDomStorageEnabled(true);
		this.webView.addJavascriptInterface(new JsBridge(), "SollazoWebInterface");
		this.webView.setWebViewClient(new WebViewClient());
		this.webView.loadUrl(this.url);
	}
}
