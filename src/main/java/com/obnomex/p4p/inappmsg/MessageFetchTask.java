/*
 * Fetches the current message list for an app id and udid, merges it into the shared cache and
 * saves it. It also downloads pages for HTML messages, then reports the list and success flag to
 * the listener. It runs as an AsyncTask or, through executeSync, entirely on the calling thread.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.util.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class MessageFetchTask extends AsyncTask<String, Void, MessageFetchTask.FetchResult> {

	private InappMessageCache store;
	private InappListener listener;
	private String url;

	MessageFetchTask(InappMessageCache store, InappListener listener,
			String url) {
		this.store = store;
		this.listener = listener;
		this.url = url;
	}

	@Override
	protected FetchResult doInBackground(String... params) {
		FetchResult result = new FetchResult();

		try {
			HashMap<String, String> body = new HashMap<String, String>();
			body.put("applicationId", params[0]);
			body.put("udid", params[1]);

			final HttpClient.HttpResponse<String> resp = HttpClient.postWithClient(InappMessageManager.createConnection(), url, body);

			if (resp.isOk()) {
				final JSONArray json = new JSONArray(resp.getBody());
				final JSONObject o = json.getJSONObject(0);
				if (o.getString("status").equalsIgnoreCase("ok")) {
					final JSONArray messages = o.getJSONArray("messages");
					List<InappMessage> returnedMessages = new ArrayList<InappMessage>();

					for (int i = 0; i < messages.length(); i++) {
						final JSONObject m = messages.getJSONObject(i);
						// Each entry needs id, msg, format and type; one missing field throws, and
						// the whole fetch ends as GENERAL_ERROR with no messages stored.
						final int id = m.getInt("id");
						final String msg = m.getString("msg");
						final String format = m.getString("format");
						final String type = m.getString("type");
						final InappMessage message = new InappMessage(id, msg,
								format, type, m);

						returnedMessages.add(message);
					}
					result.setMessages(returnedMessages);
					result.setSuccess(true);

					// add to store
					for (InappMessage m : returnedMessages) {
						if (store.contains(m)) {
							store.bumpMessage(m);
						} else {
							store.add(m);
						}
					}
					store.save();

					// Downloads run synchronously inside this method, so pages are on disk before
					// the listener is called.
					for (InappMessage m : returnedMessages) {
						if (m.getType().equals("HTML")) {
							new HtmlDownloadThread(m).execute(false);
						}
					}

				} else {
					result.setError(o.getString("error"));
					result.setSuccess(false);
				}
			} else {
				result.setSuccess(false);
				result.setError("NETWORK_PROBLEM");
			}
		} catch (Exception e) {
			result.setSuccess(false);
			result.setError("GENERAL_ERROR");
		}
		return result;
	}

	/**
	 * Runs the fetch and the callback on the caller's thread, so it must not be used where
	 * blocking network calls are forbidden.
	 */
	void executeSync(String appId, String udid) {
		onPostExecute(this.doInBackground(appId, udid));
	}

	@Override
	protected void onPostExecute(FetchResult result) {
		if (listener != null) {
			// On any failure the list is null, so listeners must check success before using it.
			listener.onMessagesFetched(result.getMessages(), result.isSuccess());
		}
	}

	class FetchResult {

		private boolean success;
		private String error;
		private List<InappMessage> messages;

		List<InappMessage> getMessages() {
			return this.messages;
		}

		boolean isSuccess() {
			return success;
		}

		void setError(String error) {
			this.error = error;
		}

		void setMessages(List<InappMessage> messages) {
			this.messages = messages;
		}

		void setSuccess(boolean success) {
			this.success = success;
		}
	}
}
