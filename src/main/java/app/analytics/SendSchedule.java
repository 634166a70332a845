package app.analytics;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * When and where batches go, from the tracking config at the Builder's config URL
 * ({"enabled": bool, "url": post URL, "interval": seconds between sends, "batchSize": events per
 * post}). The config is kept in the tracker's XOR-encrypted config file and fetched again at a
 * session change once it is a day old. Sending waits until a config with a URL is known.
 */
class SendSchedule {

	protected final EventTracker tracker;
	protected final File file;
	protected JSONObject config;
	/** Epoch seconds of the last fetch of config. */
	protected long fetchTime;

	SendSchedule(EventTracker tracker) {
		this.tracker = tracker;
		this.file = tracker.config.configFile;
		load();
		updateSession();
	}

	synchronized boolean isEnabled() {
		return this.config == null || this.config.optBoolean("enabled", true);
	}

	synchronized boolean isReady() {
		return getUrl() != null;
	}

	synchronized int getIntervalSeconds() {
		return this.config == null ? 0 : this.config.optInt("interval", 300);
	}

	synchronized int getBatchSize() {
		return this.config == null ? 0 : this.config.optInt("batchSize", 50);
	}

	synchronized String getUrl() {
		return this.config == null ? null : this.config.optString("url", null);
	}

	/** Fetches the config on the scheduler thread when there is none or it is a day old. */
	synchronized void updateSession() {
		if (this.config != null && this.tracker.nowSeconds() - this.fetchTime < EventTracker.secondsPerDay) {
			return;
		}
		this.tracker.scheduler.execute(new Runnable() {
			@Override
			public void run() {
				SendSchedule.this.fetch();
			}
		});
	}

	protected void fetch() {
		try {
			Request request = new Request.Builder().url(this.tracker.config.baseUrl).build();
			Response response = this.tracker.buildHttpClient().newCall(request).execute();
			String body = response.body().string();
			if (response.code() != 200) {
				this.tracker.logInfo("config fetch failed: " + response.code());
				return;
			}
			JSONObject fetched = new JSONObject(body);
			synchronized (this) {
				this.config = fetched;
				this.fetchTime = this.tracker.nowSeconds();
				save();
			}
			this.tracker.scheduleSend(false);
		} catch (Throwable e) {
			this.tracker.logError("SendSchedule.fetch", e);
		}
	}

	protected void load() {
		if (!this.file.exists()) return;
		try {
			String text;
			try (InputStream in = this.tracker.openDecryptingStream(this.file)) {
				text = IOUtils.toString(in, StandardCharsets.UTF_8);
			}
			JSONObject stored = new JSONObject(text);
			this.fetchTime = stored.getLong("fetched");
			this.config = stored.getJSONObject("config");
		} catch (Throwable e) {
			this.tracker.logError("SendSchedule.load", e);
		}
	}

	protected void save() {
		try {
			JSONObject stored = new JSONObject();
			stored.put("fetched", this.fetchTime);
			stored.put("config", this.config);
			OutputStream out = this.tracker.openEncryptingStream(this.file);
			out.write(stored.toString().getBytes("UTF-8"));
			out.close();
		} catch (Throwable e) {
			this.tracker.logError("SendSchedule.save", e);
		}
	}
}
