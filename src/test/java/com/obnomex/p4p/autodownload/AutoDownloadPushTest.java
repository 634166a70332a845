package com.obnomex.p4p.autodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.TestApp;
import com.obnomex.p4p.catalog.Issue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Whether a push becomes a queued download: only pushes the app's provider turns into an action,
 * and only while auto-download is switched on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AutoDownloadPushTest {

	static class DownloadAction extends AutoDownloadService.Action {
		DownloadAction(String key) {
			super(key, System.currentTimeMillis(), true);
		}

		@Override
		public NotificationCompat.Builder buildCompletedNotification(boolean hasSomeAccess) {
			return null;
		}

		@Override
		public NotificationCompat.Builder buildProgressNotification() {
			return null;
		}

		@Override
		public Issue[] resolveDocs(AppState appState) {
			return new Issue[0];
		}
	}

	/** Makes an action for pushes whose action names a group to download. */
	static final AutoDownloadService.ActionProvider PROVIDER = new AutoDownloadService.ActionProvider() {
		@Override
		public AutoDownloadService.Action createAction(Map<String, String> data, JSONObject action) {
			return action != null && action.has("download") ? new DownloadAction(action.optString("download")) : null;
		}

		@Override
		public NotificationCompat.Builder buildNoNetworkNotification() {
			return null;
		}

		@Override
		public NotificationCompat.Builder buildStartingNotification() {
			return null;
		}

		@Override
		public int getChannelImportance() {
			return 3;
		}
	};

	static Map<String, String> push(String acction) {
		Map<String, String> data = new HashMap<>();
		data.put("message", "New issue");
		if (acction != null) {
			data.put("acction", acction);
		}
		return data;
	}

	@After
	public void reset() {
		AutoDownloadService.setProvider(null);
		AutoDownloadService.actionQueue.clear();
	}

	@Test
	public void downloadPushIsQueuedOnlyWhenSwitchedOn() {
		AutoDownloadService.setProvider(PROVIDER);
		Map<String, String> data = push("{\"download\":\"10\"}");

		assertTrue(AutoDownloadService.handlePush(data));
		assertEquals(0, AutoDownloadService.actionQueue.size());

		App.getAppPreferencesEditor().putBoolean("prefAutoDownloadEnabled", true).commit();
		assertTrue(AutoDownloadService.handlePush(data));
		assertEquals(1, AutoDownloadService.actionQueue.size());
	}

	@Test
	public void plainMessageIsLeftToTheNotification() {
		assertFalse(AutoDownloadService.handlePush(push("{\"download\":\"10\"}")));

		AutoDownloadService.setProvider(PROVIDER);
		App.getAppPreferencesEditor().putBoolean("prefAutoDownloadEnabled", true).commit();
		assertFalse(AutoDownloadService.handlePush(push(null)));
		assertEquals(0, AutoDownloadService.actionQueue.size());
	}
}
