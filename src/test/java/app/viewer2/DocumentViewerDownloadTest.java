package app.viewer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.data.BrochureProducts;
import app.data.ProductServices;
import app.data.ProductType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DocumentViewerDownloadTest {
	private final MockWebServer server = new MockWebServer();
	private FragmentActivity activity;
	private WebView webView;
	private DocumentViewer.JsBridge bridge;

	@Before
	public void setUp() throws Exception {
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				if (request.getPath().startsWith("/missing")) return new MockResponse().setResponseCode(404);
				if (request.getPath().startsWith("/chunked")) return new MockResponse().setChunkedBody("content of " + request.getPath(), 8);
				return new MockResponse().setBody("content of " + request.getPath());
			}
		});
		server.start();
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// the shadow's network infos carry no type names, which the viewer's network check reads
		for (NetworkInfo info : activity.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
			ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		webView = new WebView(activity);
		DocumentViewer.create().setActivity(activity).setWebView(webView).setUrl(server.url("/widget").toString()).load();
		bridge = (DocumentViewer.JsBridge) shadowOf(webView).getJavascriptInterface("SollazoWebInterface");
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private String brochureJson(String pagePath) {
		return "{\"id\":7,\"documentType\":1,\"title\":\"Weekly offers\",\"validFrom\":\"2024-05-01\",\"validTo\":\"2024-05-07\","
				+ "\"onlineFrom\":\"2024-05-01\",\"onlineTo\":\"2024-05-07\",\"numberOfPages\":1,\"distributorName\":\"Market\","
				+ "\"coverImageURL\":\"" + server.url("/cover.jpg") + "\",\"html\":\"<html>offline</html>\","
				+ "\"pages\":[{\"page\":1,\"url\":\"" + server.url(pagePath) + "\",\"fileName\":\"1.jpg\"}],"
				+ "\"resources\":[{\"url\":\"" + server.url("/res/style.css") + "\",\"fileName\":\"style.css\"}]}";
	}

	private void runUntilLoaded(String prefix) throws InterruptedException {
		for (int i = 0; i < 500 && !String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith(prefix); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void downloadStoresTheBrochureWithItsFilesForOfflineReading() throws Exception {
		bridge.downloadDocument(brochureJson("/pages/1.jpg"), ProductType.WISProductTypeBrochure.getValue());
		runUntilLoaded("javascript:SollazoWebInterface.documentDidFinish");

		assertEquals("javascript:SollazoWebInterface.documentDidFinishDownload(7)", shadowOf(webView).getLastLoadedUrl());
		File dir = new File(ProductServices.getProductDir(activity, ProductType.WISProductTypeBrochure), "7");
		assertEquals("content of /pages/1.jpg", new String(Files.readAllBytes(new File(dir, "Pages/1.jpg").toPath()), StandardCharsets.UTF_8));
		assertEquals("content of /res/style.css", new String(Files.readAllBytes(new File(dir, "Resources/style.css").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(dir, "index.html").exists());
		assertEquals(7, BrochureProducts.forBrochure().listBrochures(activity).get(0).getId());
	}

	@Test
	public void failedFileDownloadRemovesTheBrochureAgain() throws Exception {
		bridge.downloadDocument(brochureJson("/missing/1.jpg"), ProductType.WISProductTypeBrochure.getValue());
		runUntilLoaded("javascript:SollazoWebInterface.documentDidFinish");

		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:SollazoWebInterface.documentDidFinishDownloadWithError(7,"));
		assertFalse(new File(ProductServices.getProductDir(activity, ProductType.WISProductTypeBrochure), "7").exists());
		assertTrue(BrochureProducts.forBrochure().listBrochures(activity).isEmpty());
	}

	@Test
	public void aSingleFileSentWithoutContentLengthCompletes() throws Exception {
		String onePage = brochureJson("/chunked/1.jpg").replaceFirst("\"resources\":\\[.*]", "\"resources\":[]");
		bridge.downloadDocument(onePage, ProductType.WISProductTypeBrochure.getValue());
		runUntilLoaded("javascript:SollazoWebInterface.documentDidFinish");

		assertEquals("javascript:SollazoWebInterface.documentDidFinishDownload(7)", shadowOf(webView).getLastLoadedUrl());
		File dir = new File(ProductServices.getProductDir(activity, ProductType.WISProductTypeBrochure), "7");
		assertEquals("content of /chunked/1.jpg", new String(Files.readAllBytes(new File(dir, "Pages/1.jpg").toPath()), StandardCharsets.UTF_8));
	}
}
