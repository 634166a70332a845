package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.obnomex.p4p.AppConstants;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {
	private final MockWebServer server = new MockWebServer();

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private static Map<String, String> form(RecordedRequest request) throws Exception {
		Map<String, String> fields = new HashMap<>();
		for (String pair : request.getBody().readUtf8().split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return fields;
	}

	@Test
	public void storedEventsGoAsOneBatchAndStayQueuedUntilTheServerSaysOk() throws Exception {
		final CountDownLatch tracked = new CountDownLatch(1);
		final String[] statuses = {"error", "ok"};
		server.setDispatcher(new Dispatcher() {
			int posts = 0;

			@Override
			public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
				if (request.getPath().endsWith(".config.json")) {
					tracked.await(5, TimeUnit.SECONDS); // config arrives after the event is stored
					return new MockResponse().setBody("{\"url\":\"" + server.url("/events") + "\",\"interval\":300,\"batchSize\":10}");
				}
				return new MockResponse().setBody("{\"status\":\"" + statuses[posts++] + "\"}");
			}
		});
		server.start();
		AppConstants.init();
		AppConstants.endpoints.production = server.url("/p4plife/").toString();

		Application app = RuntimeEnvironment.getApplication();
		EventTracker.createConfig(app, new EventTracker.Options() {
			@Override
			public String getUdid() {
				return "device-1";
			}

			@Override
			public void putParams(Map<String, Object> params) {
				params.put("region", "north");
			}
		}, true).setAppId("demo").start();
		EventTracker tracker = EventTracker.getInstance();
		tracker.trackEvent("open_issue", "42", null, 3);
		tracked.countDown();

		assertEquals("/p4plife/demo.config.json", server.takeRequest(5, TimeUnit.SECONDS).getPath());
		RecordedRequest post = server.takeRequest(5, TimeUnit.SECONDS);
		assertEquals("POST", post.getMethod());
		Map<String, String> fields = form(post);
		assertEquals("device-1", fields.get("udid"));
		assertEquals("demo", fields.get("application_id"));
		assertEquals("north", new JSONObject(fields.get("cp")).getString("region"));
		JSONArray events = new JSONArray(fields.get("ev"));
		assertEquals(1, events.length());
		JSONObject event = events.getJSONObject(0);
		assertEquals("open_issue", event.getString("c"));
		assertEquals("42", event.getString("p1"));
		assertFalse(event.has("p2"));
		assertEquals("3", event.getString("p3"));

		// "error" answer: the event stays in the encrypted queue file, and a forced send repeats it
		tracker.scheduler.submit(() -> { }).get();
		assertEquals(1, new EventStore(tracker).getEvents(10).length());
		tracker.scheduleSend(true);
		assertEquals(events.toString(), form(server.takeRequest(5, TimeUnit.SECONDS)).get("ev"));
		tracker.scheduler.submit(() -> { }).get();
		assertEquals(0, new EventStore(tracker).getEvents(10).length());
	}
}
