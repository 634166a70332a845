package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.catalog.Issue;

import java.util.Vector;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A code that the coupon server does not know gives no order, and the issue stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RedeemCodeTest {

	@Test
	public void unknownCodeLeavesTheIssueUnpaid() throws Exception {
		MockWebServer server = StateLoadTaskTest.server;
		final String companies = StateLoadTaskTest.companies(TestApp.rootUrl);
		final Buffer places = StateLoadTaskTest.places();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest r) {
				String path = r.getRequestUrl().encodedPath();
				if (path.equals("/pdf/companies_v2.json")) return new MockResponse().setBody(companies);
				if (path.equals("/places.zip")) return new MockResponse().setBody(places.clone());
				if (path.equals("/api/couponCheck")) return new MockResponse().setBody("[{\"status\":\"invalid\"}]");
				if (path.endsWith(".json")) return new MockResponse().setBody("[]");
				return new MockResponse().setResponseCode(404);
			}
		});
		App app = App.getInstance();
		// the app was made before the server's root was set
		AppConfig.instance = app.createConfig();
		app.initializeServices(null);
		ClientSettings.switchAccount(app, "account-1");
		AppState state = new StateLoadTask("de", true).doInBackground(Boolean.FALSE);
		app.setAppState(state);
		Issue issue = state.getPrefs().findIssueById(10).getLatestDocument();

		PrintAboApi.ApiResult<Vector<PrintAboApi.PdfOrder>> result =
				new VectorFetchTask(null, null).doInBackground("CODE-1");

		assertTrue(result.success);
		assertEquals("invalid", result.message);
		assertEquals(0, result.value.size());
		assertFalse(app.getDatabase().hasAccess(issue));
	}
}
