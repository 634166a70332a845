package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.obnomex.baseapp.DemoServerCase;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.MessagesStartTest;

import app.viewer2.ViewerLauncher;

import de.rponline.smartphone.R;
import de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The kiosk's brochure widget, opened by the news app's start, loads from the server the app's settings name. */
@RunWith(RobolectricTestRunner.class)
public class BrochureWidgetTest extends DemoServerCase {

	@Test
	public void kioskWidgetLoadsFromTheStartedServerAndHandsDocumentsToTheViewer() throws Exception {
		MainActivity activity = MessagesStartTest.start();
		WebView widget = MessagesStartTest.await(() -> {
			WebView w = activity.findViewById(R.id.homeSollazoWebView);
			return w != null && shadowOf(w).getLastLoadedUrl() != null ? w : null;
		});
		assertNotNull("widget opened", widget);
		// widget URL from assets/sollazoServices.json, the selected group's region and the key as parameters
		String url = shadowOf(widget).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.baseUrl() + "/sollazo/brochure/widget?region=stadt&key=demo-brochure-key&paddingLeft=12&et="));
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(IOUtils.toString(in, StandardCharsets.UTF_8).contains("/sollazo/brochure/"));
		}

		ViewerLauncher.JsBridge bridge = (ViewerLauncher.JsBridge) shadowOf(widget).getJavascriptInterface("SollazoWebInterface");
		bridge.openDocumentViewer(server.baseUrl() + "/sollazo/brochure/7", 7, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(WISWebDocumentActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(server.baseUrl() + "/sollazo/brochure/7", started.getStringExtra("brochureUrlTag"));
		assertEquals(7, started.getIntExtra("identifierTag", 0));
	}
}
