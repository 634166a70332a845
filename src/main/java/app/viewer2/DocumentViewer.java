/*
 * Shows a document page in a WebView and connects the page's JavaScript to the app. A caller
 * chains setters on a fresh instance from create() and then calls load. load checks that activity,
 * WebView and content are set, registers a JsBridge under the name SollazoWebInterface and
 * configures the WebView before loading. The bridge's listener handles the page's requests to
 * close, share, download, fetch an access token, open links and read offline documents, and
 * answers through javascript: URLs that call SollazoWebInterface functions. Tokens come from
 * AccessTokenManager and reach the current page only if isTrustedPage accepts it.
 */
package app.viewer2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.viewer.Ids;
import app.viewer.StringIds;
import app.data.AccessTokenManager;
import app.data.Brochure;
import app.data.ProductServices;
import app.data.ProductType;
import app.data.Publication;

import de.sollazo.weekliwebwidgets.download.DownloadLink;
import de.sollazo.weekliwebwidgets.download.DownloadManager;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public class DocumentViewer
{

  /**
   * Entry points that page scripts call by name; each one only forwards its arguments to the
   * listener. WebView runs these methods on a background thread, not the UI thread.
   */
  public static class JsBridge
  {
    public interface Listener {
      void onClose();

      void onShare(String url, String title, String message);

      void onDownload(String identifier, int productType);

      void onAccessTokenRequested();

      void onAccessTokenFailed(int code, String description);

      void onOpenExternal(String url);

      void onOpenInternal(String url);

      void onOfflineDocumentRequested(int documentId, int productType);
    }

    /**
     * While null, every bridge call is ignored.
     */
    public DocumentViewer.JsBridge.Listener listener;

    public void setListener(Listener listener) {
      this.listener = listener;
    }

    @JavascriptInterface
    public void closeBrochureViewer() {
      if (listener != null) {
        listener.onClose();
      }
    }

    @JavascriptInterface
    public void downloadDocument(String identifier, int productType) {
      if (listener != null) {
        listener.onDownload(identifier, productType);
      }
    }

    @JavascriptInterface
    public void offlineDocumentForIdentifier(int identifier, int productType) {
      if (listener != null) {
        listener.onOfflineDocumentRequested(identifier, productType);
      }
    }

    @JavascriptInterface
    public void openExternalWebBrowser(String url) {
      if (listener != null) {
        listener.onOpenExternal(url);
      }
    }

    @JavascriptInterface
    public void openInternalWebBrowser(String url) {
      if (listener != null) {
        listener.onOpenInternal(url);
      }
    }

    @JavascriptInterface
    public void requestAccessToken() {
      if (listener != null) {
        listener.onAccessTokenRequested();
      }
    }

    @JavascriptInterface
    public void setAccessTokenFailedWithError(int code, String description) {
      if (listener != null) {
        listener.onAccessTokenFailed(code, description);
      }
    }

    @JavascriptInterface
    public void shareLink(String url, String title, String message, float x, float y) {
      if (listener != null) {
        listener.onShare(url, title, message);
      }
    }
  }

  private FragmentActivity activity;
  private WebView webView;
  private String url, html;
  private WISDocumentBrowserConf config;
  /**
   * With offlineFallback on and no network, load shows the fallback error instead of the page.
   */
  private boolean showToasts = false, offlineFallback = false;

  public static DocumentViewer create() {
    return new DocumentViewer();
  }

  /**
   * The token is pasted into the script as it is, so it must arrive already quoted as a JavaScript
   * string; injectAccessToken adds the single quotes.
   */
  private void setAccessTokenInJs(String token) {
    webView.loadUrl("javascript:SollazoWebInterface.setAccessToken(" + token + ")");
  }

  private void onCloseClick(View view) {
    activity.finish();
  }

  /**
   * With a config, its fallback message is used even when null, and the error view then keeps its
   * current text; without a config the string resource is used.
   */
  private void showFallbackError() {
    String message = null;
    if (this.config != null) {
      message = this.config.getFallbackErrorMessage() != null ? this.config.getFallbackErrorMessage() : null;
    } else {
      message = activity.getString(StringIds.fallbackErrorMessage);
    }
    showErrorView(message);
  }

  /**
   * Deletes the saved product first, then tells the page the download failed by id and message,
   * e.g. documentDidFinishDownloadWithError(42,'text'). The toast text prefers the config's
   * download error message over the default resource.
   */
  private void onDownloadError(ProductType productType, int productId) {
    ProductServices.deleteProduct(activity, productType, productId);
    if (webView != null) {
      webView.loadUrl("javascript:SollazoWebInterface.documentDidFinishDownloadWithError(" +
        productId + ",'" + activity.getResources().getText(StringIds.downloadFailedMessage) + "')");
    }

    String message = (String) activity.getResources().getText(StringIds.defaultDownloadError);
    if (this.config != null && this.config.getDownloadErrorMessage() != null) {
      message = this.config.getDownloadErrorMessage();
    }
    if (this.showToasts) {
      Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Cleans up and notifies the page like onDownloadError, then picks the toast by code. Codes 1
   * and 3 give the download-failed text, preferring the config's; 2 gives the storage error text;
   * other codes show nothing.
   */
  private void onDownloadErrorWithCode(ProductType productType, int productId, int code) {
    ProductServices.deleteProduct(activity, productType, productId);
    if (webView != null) {
      webView.loadUrl("javascript:SollazoWebInterface.documentDidFinishDownloadWithError(" +
        +productId + ",'" + activity.getResources().getText(StringIds.downloadFailedMessage) + "')");
    }

    String message;

    // error codes reported by DownloadManager
    switch (code) {
      case 1:
      case 3:
        message = (String) activity.getResources().getText(StringIds.downloadFailedMessage);
        if (this.config != null && this.config.getDownloadFailedMessage() != null) {
          message = this.config.getDownloadFailedMessage();
        }
        if (this.showToasts) {
          Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
        break;
      case 2:
        if (this.showToasts) {
          Toast.makeText(activity, activity.getResources().getText(StringIds.storageErrorMessage), Toast.LENGTH_LONG).show();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Does nothing when AccessTokenManager returns an empty string, so the page gets no reply when
   * there is no session, no login, no secret or no API key.
   */
  private void injectAccessToken() {
    if (webView == null) {
      return;
    }
    String accessToken = AccessTokenManager.getInstance().createAccessToken(activity);
    if (accessToken.isEmpty()) {
      return;
    }
    final String token = "'" + accessToken + "'";
    // Posted to the UI thread because this runs from a bridge call. The page is checked again when
    // the task runs, so a page navigated to in between gets no token.
    webView.post(() -> {
      if (webView != null && isTrustedPage(webView.getUrl())) {
        DocumentViewer.this.setAccessTokenInJs(token);
      }
    });
  }

  /**
   * With a URL set, the host must match ignoring case, and scheme and port must match exactly. The
   * same host in other case with another path passes, but an explicit port 443 against no port
   * fails, since getPort gives -1 for a missing port. With no URL set, any current URL not
   * starting with http: or https: passes.
   */
  private boolean isTrustedPage(String current) {
    if (current == null) {
      return false;
    }
    if (url == null) {
      return !current.startsWith("http:") && !current.startsWith("https:");
    }
    Uri expected = Uri.parse(url);
    Uri actual = Uri.parse(current);
    return expected.getHost() != null && expected.getHost().equalsIgnoreCase(actual.getHost())
      && Objects.equals(expected.getScheme(), actual.getScheme())
      && expected.getPort() == actual.getPort();
  }

  /**
   * Hides the WebView first, so it disappears even when the layout has no error view. Tapping the
   * error view finishes the activity.
   */
  private void showErrorView(String message) {
    webView.setVisibility(View.GONE);

    LinearLayout errorView = (LinearLayout) activity.findViewById(Ids.errorLayout);
    if (errorView == null) {
      return;
    }
    errorView.setVisibility(View.VISIBLE);
    errorView.setOnClickListener((View v) -> this.onCloseClick(v));

    TextView errorTextView = (TextView) activity.findViewById(Ids.errorText);
    if (message != null) {
      errorTextView.setText(message);
    }
  }

  public DocumentViewer setActivity(FragmentActivity activity) {
    this.activity = activity;
    return this;
  }

  public DocumentViewer setOfflineFallback(boolean offlineFallback) {
    this.offlineFallback = offlineFallback;
    return this;
  }

  public DocumentViewer setConfig(WISDocumentBrowserConf config) {
    this.config = config;
    return this;
  }

  /**
   * The bridge and clients are attached before any content is loaded, because an interface added
   * with addJavascriptInterface is only visible to pages loaded after the call.
   */
  @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
  public void load() {
    String errorMessage = null;
    if (this.activity == null) {
      errorMessage = "Activity is null";
    } else if (this.webView == null) {
      errorMessage = "WebView is null";
    } else if (this.url == null && this.html == null) {
      errorMessage = "URL or HTML is null";
    }

    // A missing activity, WebView or content is only logged; nothing is shown to the user.
    if (errorMessage != null) {
      Log.e("WISDocumentBrowser", errorMessage);
      return;
    }

    JsBridge jsBridge = new JsBridge();

    // Lets the anonymous listener reach this viewer's fields.
    DocumentViewer viewer = this;
    jsBridge.setListener(
      new JsBridge.Listener()
      {
        @Override
        public void onClose() {
          viewer.activity.finish();
        }

        // Builds the shared text as message then URL when a message exists, else title then URL,
        // else the URL alone; the title, if any, also heads the chooser. With title T, message M
        // and URL U, the text is M U.
        @Override
        public void onShare(String url, String title, String message) {
          if (viewer.activity == null) {
            return;
          }
          if (url == null) {
            return;
          }
          String text = "";
          if (title != null && message == null) {
            text = title + " " + url;
          }
          if (message != null && title == null) {
            text = message + " " + url;
          }
          if (title != null && message != null) {
            text = message + " " + url;
          }
          if (title == null && message == null) {
            text = url;
          }
          if (text.equals("")) {
            return;
          }
          Intent sendIntent = new Intent();
          sendIntent.setAction(Intent.ACTION_SEND);
          sendIntent.putExtra(Intent.EXTRA_TEXT, text);
          sendIntent.setType("text/plain");

          Intent shareIntent = Intent.createChooser(sendIntent, title);
          viewer.activity.startActivity(shareIntent);
        }

        // Saves the product record first to learn its id, which names the download folder: id 42
        // gives the product directory plus /42. A null product leaves the id at 0.
        @Override
        public void onDownload(String identifier, int productTypeValue) {
          ProductType productType = ProductType.fromValue(productTypeValue);
          Object product = ProductServices.saveProduct(viewer.activity, productType, identifier);

          int productId = 0;
          switch (productType) {
            case WISProductTypeBrochure:
              Brochure brochure = (Brochure) product;
              productId = brochure != null ? brochure.getId() : 0;
              break;
            case WISProductTypePublication:
              Publication publication = (Publication) product;
              productId = publication != null ? publication.getId() : 0;
              break;
          }

          ArrayList<DownloadLink> downloadLinks = ProductServices.buildDownloads(product,
            productType,
            viewer.activity);

          String directory = ProductServices.getProductDir(viewer.activity, productType);
          directory = directory + "/" + productId;

          DownloadManager downloadManager = new DownloadManager(viewer.activity.getSupportFragmentManager(), viewer.activity);
          downloadManager.setDirectory(directory);
          downloadManager.setConfig(config);

          // Final copy of the id for the download listener below.
          final int documentId = productId;
          downloadManager.setListener(new DownloadManager.DownloadListener()
          {
            @Override
            public void onComplete() {
              if (viewer.webView != null) {
                viewer.webView.loadUrl(
                  "javascript:SollazoWebInterface.documentDidFinishDownload(" + documentId + ")");
              }

              String message = (String) viewer.activity.getResources().getText(StringIds.downloadCompleteMessage);
              if (viewer.config != null && viewer.config.getDownloadCompleteMessage() != null) {
                message = viewer.config.getDownloadCompleteMessage();
              }
              if (viewer.showToasts) {
                Toast.makeText(viewer.activity,
                  message,
                  Toast.LENGTH_LONG).show();
              }
            }

            // Cancelling counts as a failed download: the product is deleted and the page is
            // informed.
            @Override
            public void onCancelled() {
              onDownloadError(productType, documentId);
            }

            // Pausing is handled the same way as cancelling.
            @Override
            public void onPause() {
              onDownloadError(productType, documentId);
            }

            @Override
            public void onError(int code) {
              onDownloadErrorWithCode(productType, documentId, code);
            }
          });
          downloadManager.start(downloadLinks);
        }

        @Override
        public void onAccessTokenRequested() {
          viewer.injectAccessToken();
        }

        @Override
        public void onAccessTokenFailed(int code, String description) {
          // Errors reach the session only when one is set; otherwise they are dropped.
          AccessTokenManager manager = AccessTokenManager.getInstance();
          if (manager.session != null) {
            manager.session.onError(code, description);
          }
        }

        @Override
        public void onOpenExternal(String url) {
          if (url == null) {
            return;
          }
          ProductServices.openInBrowser(viewer.activity, url);
        }

        @Override
        public void onOpenInternal(String url) {
          if (url == null) {
            return;
          }
          ProductServices.openInCustomTab(viewer.activity, url);
        }

        @Override
        public void onOfflineDocumentRequested(final int identifier, int productTypeValue) {
          // The lookup is skipped without a WebView, and a null result leaves the page without an
          // answer.
          if (viewer.webView == null) {
            return;
          }
          ProductType productType = ProductType.fromValue(productTypeValue);

          JSONObject productJson = ProductServices.getProductJson(viewer.activity,
            productType,
            identifier);
          if (productJson == null) {
            return;
          }

          // Posted because WebView calls must run on the UI thread, while this runs on the bridge
          // thread.
          viewer.webView.post(() -> loadOfflineDocument(productJson, identifier));
        }

        private void loadOfflineDocument(JSONObject productJson, int identifier) {
          // An empty JSON object goes to the page as the literal null; any other object is
          // inserted as a JavaScript object literal.
          String content = productJson.length() > 0 ? productJson.toString() : null;
          viewer.webView.loadUrl(
            "javascript:SollazoWebInterface.setOfflineDocumentForIdentifier(" + content + ", " +
              identifier + ")");
        }
      }
    );

    // Page scripts reach the JsBridge methods under this name.
    webView.addJavascriptInterface(jsBridge, "SollazoWebInterface");

    webView.setWebViewClient(new WebViewClient()
    {
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Any error this client reports replaces the page with the error view, which keeps its
        // current text.
        showErrorView(null);
      }
    });

    webView.setWebChromeClient(new WebChromeClient()
    {
      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.i("WISDocumentBrowser", consoleMessage.message());
        // Returning true marks the message as handled, so only this log line records it.
        return true;
      }
    });

    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.2; C1905 Build/15.1.C.2.8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36");
    webSettings.setDomStorageEnabled(true);
    webSettings.setAllowFileAccess(true);

    // Without a network the page still loads unless offlineFallback is on.
    if (!ProductServices.isNetworkAvailable(webView.getContext()) && this.offlineFallback) {
      showFallbackError();
      return;
    }

    if (url != null) {
      // A URL wins when both a URL and HTML are set.
      webView.loadUrl(url);
    } else if (html != null) {
      // inline HTML is loaded without the cache
      webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
      // Empty base URL; url is null in this branch, so isTrustedPage accepts any current URL that
      // is not http or https.
      webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }
  }

  /**
   * The URL is also the origin that isTrustedPage compares pages against before a token is
   * injected.
   */
  public DocumentViewer setUrl(String url) {
    this.url = url;
    return this;
  }


  public DocumentViewer setWebView(WebView webView) {
    this.webView = webView;
    return this;
  }
}
