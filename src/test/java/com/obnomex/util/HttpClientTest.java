package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.TestApp;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Only an exact 200 is a result; other answers and failures carry no body. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class HttpClientTest {
	MockWebServer server;

	@Before
	public void start() throws Exception {
		server = new MockWebServer();
		server.start();
	}

	@After
	public void stop() throws Exception {
		server.shutdown();
	}

	@Test
	public void okAnswerGivesBodyAndDate() throws Exception {
		ClientSettings.switchAccount(App.getInstance(), "account-1");
		server.enqueue(new MockResponse().setBody("hello").setHeader("Last-Modified", "Mon, 01 Jan 2024 10:00:00 GMT"));
		HttpClient.HttpResponse<String> r = HttpClient.getText(server.url("/a").toString());
		assertTrue(r.isOk());
		assertEquals("hello", r.getBody());
		assertNotNull(r.getLastModified());
		// authenticated requests carry the device parameters
		assertNotNull(server.takeRequest().getRequestUrl().queryParameter("udid"));
	}

	@Test
	public void otherStatusIsNoResult() throws Exception {
		server.enqueue(new MockResponse().setResponseCode(204));
		assertFalse(HttpClient.getText(server.url("/a").toString()).isOk());
		server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
		assertFalse(HttpClient.getTextNoCache(server.url("/b").toString()).isOk());
	}

	@Test
	public void failedConnectionKeepsTheError() throws Exception {
		String url = server.url("/a").toString();
		server.shutdown();
		HttpClient.HttpResponse<String> r = HttpClient.getText(url);
		assertFalse(r.isOk());
		assertNull(r.getBody());
		assertNotNull(r.getError());
	}
}
