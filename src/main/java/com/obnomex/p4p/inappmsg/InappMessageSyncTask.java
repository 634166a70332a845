/*
 * Reports one message's state to the server in the background and records the outcome in the
 * message flags and the shared cache. The request carries the app id and udid given to execute
 * plus the message id, and the result reaches the listener in onPostExecute.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.util.HttpClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class InappMessageSyncTask extends AsyncTask<String, Void, InappMessageSyncTask.SyncResult> {

	static final String TAG = InappMessageSyncTask.class.getSimpleName();

	private InappMessageCache store;
	private InappListener listener;
	private String url;
	private InappMessage message;
	private boolean resend = false;

	InappMessageSyncTask(InappMessageCache store, InappListener listener,
			InappMessage m, String url, boolean resend) {
		this.store = store;
		this.listener = listener;
		this.url = url;
		this.message = m;
		this.resend = resend;
	}

	@Override
	protected SyncResult doInBackground(String... params) {
		SyncResult result = new SyncResult();

		try {
			HashMap<String, String> body = new HashMap<String, String>();
			body.put("applicationId", params[0]);
			body.put("udid", params[1]);
			body.put("msgId", "" + message.getId());
			if (resend)
				body.put("resend", "1");

			// The map returned by the app storage, not the one built above, is what gets posted.
			body = (HashMap<String, String>) App.getInstance().getStorage()
					.putAppParams(body);

			final HttpClient.HttpResponse<String> resp = HttpClient.postWithClient(InappMessageManager.createConnection(), url,
					body);

			// Any OK HTTP response marks the message confirmed and synced, even when the server's
			// status reports an error.
			if (resp.isOk()) {
				final JSONArray json = new JSONArray(resp.getBody());
				final JSONObject o = json.getJSONObject(0);
				message.setConfirmed(true);
				message.setSynced(true);
				if (o.getString("status").equalsIgnoreCase("ok")) {
					result.setSuccess(true);
				} else {
					result.setError(o.getString("error"));
					result.setSuccess(false);
				}
			} else {

				// On a network failure the message stays confirmed but unsynced.
				result.setSuccess(false);
				result.setError("NETWORK_PROBLEM");
				message.setConfirmed(true);
				message.setSynced(false);
			}

			// The message is added if missing and the cache saved; an exception skips this,
			// leaving the store unsaved.
			if (!store.contains(message)) {
				store.add(message);
			}
			store.save();
		} catch (Exception e) {
			result.setSuccess(false);
			result.setError("GENERAL_ERROR");
		}
		return result;
	}

	@Override
	protected void onPostExecute(SyncResult result) {
		if (listener != null) {
			// terminate is true whenever the sync did not succeed.
			listener.onMessageSynced(message, !result.isSuccess());
		}
	}

	class SyncResult {
		private boolean success;
		private String error;

		boolean isSuccess() {
			return success;
		}

		void setError(String error) {
			this.error = error;
		}

		void setSuccess(boolean success) {
			this.success = success;
		}

	}
}
