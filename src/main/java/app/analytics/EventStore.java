package app.analytics;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queue of tracked events, kept in the tracker's XOR-encrypted events file. getEvents() hands out
 * the oldest events as a batch; onSendResult(true) drops that batch, false keeps it for the next
 * send. Events added meanwhile queue behind the batch.
 */
class EventStore {

	protected final EventTracker tracker;
	protected final File file;
	protected JSONArray events = new JSONArray();
	/** Size of the batch handed out by the last getEvents(). */
	protected int batchSize = 0;

	EventStore(EventTracker tracker) {
		this.tracker = tracker;
		this.file = tracker.config.eventsFile;
		load();
	}

	synchronized void addEvent(JSONObject event) {
		this.events.put(event);
		save();
	}

	synchronized JSONArray getEvents(int count) {
		JSONArray batch = new JSONArray();
		for (int i = 0; i < this.events.length() && i < count; i++) {
			batch.put(this.events.opt(i));
		}
		this.batchSize = batch.length();
		return batch;
	}

	synchronized void onSendResult(boolean success) {
		if (success && this.batchSize > 0) {
			JSONArray rest = new JSONArray();
			for (int i = this.batchSize; i < this.events.length(); i++) {
				rest.put(this.events.opt(i));
			}
			this.events = rest;
			save();
		}
		this.batchSize = 0;
	}

	protected void load() {
		if (!this.file.exists()) return;
		try {
			String text;
			try (InputStream in = this.tracker.openDecryptingStream(this.file)) {
				text = IOUtils.toString(in, StandardCharsets.UTF_8);
			}
			this.events = new JSONArray(text);
		} catch (Throwable e) {
			this.tracker.logError("EventStore.load", e);
		}
	}

	protected void save() {
		try {
			OutputStream out = this.tracker.openEncryptingStream(this.file);
			out.write(this.events.toString().getBytes("UTF-8"));
			out.close();
		} catch (Throwable e) {
			this.tracker.logError("EventStore.save", e);
		}
	}
}
