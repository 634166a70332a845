package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Loads the server config and the issue catalog from a local server (online status 1), then
 * without network from what that load cached (offline status 2).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class StateLoadTaskTest {
	static final String DATE = "2024-01-01 10:00:00";
	static final MockWebServer server = new MockWebServer();

	static {
		try {
			server.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		TestApp.rootUrl = server.url("").toString().replaceAll("/$", "");
	}

	@After
	public void restoreNetwork() {
		AppConfig.retryCount = 10;
	}

	static String companies(String base) throws Exception {
		JSONObject e = new JSONObject();
		for (String k : new String[]{"companyName", "couponCheck", "crashreportURL", "getAppIdUrl", "paymentsBuyV2",
				"paymentsList", "paymentsProbeAbo", "pubPdfPlacesJSON", "pushServerUrl", "registerDeviceUrl",
				"unregisterDeviceUrl", "updateText", "setResetFlagUrl", "resetAppIdUrl"})
			e.put(k, base + "/api/" + k);
		for (String k : new String[]{"advertisementsJSONUpdate", "pdfCategoriesJSONUpdate", "pdfPlacesJSONUpdate",
				"productsJSONUpdate", "categoriesJSONUpdate", "bundlesJSONModified"})
			e.put(k, DATE);
		e.put("appId", "test.app").put("companyId", 7).put("renderTimeout", 30).put("topTitleLimit", 5)
				.put("minVersion", "1.0").put("minAndroidAppVersion", "1.0")
				.put("advertisementsJSON", base + "/ads.json").put("pdfCategoriesJSON", base + "/pcat.json")
				.put("productsJSON", base + "/products.json").put("bundlesJSONUrl", base + "/bundles.json")
				.put("pubPdfPlacesJSONZIP", base + "/places.zip")
				.put("feedbackEmail", new JSONObject().put("de", "mail@local"))
				.put("countryPdfPlaceJSON", new JSONObject().put("de", new JSONArray().put(new JSONObject()
						.put("pubPdfPlacesJSONZIP", base + "/places.zip").put("advertisementsJSON", base + "/ads.json")
						.put("pubPdfPlacesJSON", base + "/places.json").put("categoriesJSON", base + "/cat.json")
						.put("pdfCategoriesJSON", base + "/pcat.json"))));
		return new JSONArray().put(e).toString();
	}

	static Buffer places() throws Exception {
		JSONObject issue = new JSONObject().put("id", 101).put("groupId", 10).put("filetype", "pdf")
				.put("media_size", 0).put("compression", "zip").put("hasMedia", false).put("pdf_size", 1000)
				.put("release_date_full", "15/01/24").put("name", "Issue 101").put("issue_zip", "101.zip");
		JSONArray groups = new JSONArray().put(new JSONObject().put("groupName", "Daily").put("groupId", 10).put("groupProperties", new JSONObject())
				.put("products", new JSONArray()).put("documents", new JSONArray().put(issue)));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("pubPdfPlaces.json"));
		zip.write(groups.toString().getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
		return new Buffer().write(bytes.toByteArray());
	}

	/** Serves the config and the catalog (and, if given, the coupon check's answer) and sets the app up for a state load. */
	static App serveAndInit(final String couponAnswer) throws Exception {
		final String companies = companies(TestApp.rootUrl);
		final Buffer places = places();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest r) {
				String path = r.getRequestUrl().encodedPath();
				if (path.equals("/pdf/companies_v2.json")) return new MockResponse().setBody(companies);
				if (path.equals("/places.zip")) return new MockResponse().setBody(places.clone());
				if (path.equals("/api/couponCheck") && couponAnswer != null) return new MockResponse().setBody(couponAnswer);
				if (path.endsWith(".json")) return new MockResponse().setBody("[]");
				return new MockResponse().setResponseCode(404);
			}
		});
		App app = App.getInstance();
		// the app was made before this class set the server's root
		AppConfig.instance = app.createConfig();
		app.initializeServices(null);
		ClientSettings.switchAccount(app, "account-1");
		return app;
	}

	@Test
	public void loadsOnlineThenFromCacheWhenOffline() throws Exception {
		App app = serveAndInit(null);

		AppState online = new StateLoadTask("de", true).doInBackground(Boolean.FALSE);
		assertEquals(1, online.getStatus());
		assertEquals(101, online.getPrefs().findIssueById(10).getLatestDocument().getId());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		AppConfig.retryCount = 0;
		AppState offline = new StateLoadTask("de", true).doInBackground(Boolean.FALSE);
		assertEquals(2, offline.getStatus());
	}
}
