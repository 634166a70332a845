package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.baseapp.DemoServerCase;
import com.obnomex.baseapp.MessagesStartTest;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.tracking.LifeTracking;
import com.obnomex.util.gui.LoadingIndicator;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The news app's usage tracker, started with the app against the replacement server: batches arrive while tracking is on, none after the user switches it off. */
@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest extends DemoServerCase {

	/** The batches the server stored for the app. */
	static JSONArray batches(EventTracker tracker) throws Exception {
		try (InputStream in = new URL(tracker.sendSchedule.getUrl() + "?application_id=" + tracker.config.appId).openStream()) {
			return new JSONArray(IOUtils.toString(in, StandardCharsets.UTF_8));
		}
	}

	@Test
	public void batchesReachTheServerWhileOnAndNoneAfterSwitchingOff() throws Exception {
		// the app started: the send needs the tracking config and the app id (a parameter the batches
		// carry), which the state load gets from the server after the state itself
		MessagesStartTest.start();
		EventTracker tracker = EventTracker.getInstance();
		waitFor("app id and tracking config", () -> ClientSettings.getInstance().getUserId() != null && tracker.sendSchedule.isReady());
		assertTrue(tracker.config.baseUrl, tracker.config.baseUrl.startsWith(server.baseUrl() + "/p4plife"));
		tracker.trackEvent("open_issue", "42", null, 3);
		tracker.scheduleSend(true);
		tracker.scheduler.submit(() -> { }).get();
		JSONArray stored = batches(tracker);
		JSONArray events = stored.getJSONObject(stored.length() - 1).getJSONArray("ev");
		JSONObject event = events.getJSONObject(events.length() - 1);
		assertEquals("open_issue", event.getString("c"));
		assertEquals("42", event.getString("p1"));

		// the user switches tracking off: later events go nowhere, even on a forced send
		LoadingIndicator indicator = new LoadingIndicator() {
			public void showProgress() {
			}

			public void dismissProgress() {
			}
		};
		LifeTracking.State[] state = new LifeTracking.State[1];
		LifeTracking.getInstance().requestState(indicator, s -> state[0] = s);
		assertNotNull(state[0]);
		state[0].setEnabled(false);
		state[0].submit(indicator, s -> { });
		tracker.trackEvent("open_issue", "43");
		tracker.scheduleSend(true);
		tracker.scheduler.submit(() -> { }).get();
		assertEquals(stored.length(), batches(tracker).length());
	}
}
