package app.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.viewer2.ViewerLauncher;

import de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrochureWidgetTest {

	@Test
	public void kioskWidgetLoadsTheConfiguredUrlAndHandsDocumentsToTheViewer() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		WebView webView = new WebView(activity);

		BrochureProducts.forBrochure().createBuilder()
				.setActivity(activity)
				.setWebView(webView)
				.setQueryString("paddingLeft=12&et=2024-05-03")
				.setRegion("north")
				.open();

		// widget URL from assets/sollazoServices.json, region and key as parameters, query string last
		assertEquals("http://127.0.0.1:8080/sollazo/brochure/widget?region=north&key=demo-brochure-key&paddingLeft=12&et=2024-05-03",
				shadowOf(webView).getLastLoadedUrl());

		ViewerLauncher.JsBridge bridge = (ViewerLauncher.JsBridge) shadowOf(webView).getJavascriptInterface("SollazoWebInterface");
		bridge.openDocumentViewer("http://127.0.0.1:8080/sollazo/brochure/7", 7, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(WISWebDocumentActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8080/sollazo/brochure/7", started.getStringExtra("brochureUrlTag"));
		assertEquals(7, started.getIntExtra("identifierTag", 0));
	}
}
