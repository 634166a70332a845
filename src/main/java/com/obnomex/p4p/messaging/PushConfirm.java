/*
 * Queued action that sends a confirmation for a push message's track ID to the messaging server,
 * posting the application ID, device hash and track ID as a form. prepare collects those values
 * and reports readiness; execute, run later on the executor, uses the values prepare stored, so
 * prepare must have succeeded first. Equality rests on the track ID alone.
 */
package com.obnomex.p4p.messaging;

import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.util.HttpClient;

import app.analytics.TrackingManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushConfirm extends PendingAction {
	protected String baseUrl;
	protected String applicationId;
	protected String udid;
	protected String trackId;

	public PushConfirm(String trackId) {
		this.trackId = trackId;
	}

	@Override
	public boolean prepare() {
		// With tracking disabled both prepare and execute return true at once, so the action
		// counts as done without any network call.
		if( TrackingManager.getInstance().isTrackingDisabled() ) {
			return true;
		}

		try {
			this.baseUrl = InAppMessageManager.getInstance().getBaseUrl();
			this.applicationId = App.getInstance().getAppState().getData().getAppId();
			this.udid = ClientSettings.getInstance().getDeviceHash();

			AppState state = App.getInstance().getAppState();
			// Not ready unless the network is up, the app state exists and is not restored, and
			// all three values are non-empty; a false return makes ProcessQueueTask put the action
			// back in the queue.
			if ( ClientSettings.isNetworkAvailable() && state != null && !state.isRestored() && !TextUtils.isEmpty(baseUrl) &&
					!TextUtils.isEmpty(applicationId ) && !TextUtils.isEmpty(udid) ) {
				return true;
			}
		} catch(Throwable e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public boolean execute() {
		if( TrackingManager.getInstance().isTrackingDisabled() ) {
			return true;
		}

		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("applicationId", this.applicationId);
			params.put("udid", this.udid);
			params.put("trackId", this.trackId);

			// The reply is expected to be a JSON array whose first object carries a status string;
			// any other shape throws and ends in false.
			HttpClient.HttpResponse<String> response = HttpClient.postForm(this.baseUrl + "/msg/pushmsg/confirm", params);
			if (response.isOk()) {
				String json = response.getBody();
				JSONArray array = new JSONArray(json);
				JSONObject result = array.getJSONObject(0);
				String status = result.getString("status");

				if (status.equalsIgnoreCase("OK")) {
					return true;
				} else if (status.equalsIgnoreCase("ERROR")) {
					// An ERROR status also counts as done, so the confirmation is not retried.
					return true;
				} else {
					// Any other status, a non-ok HTTP reply or an exception returns false; with
					// its single attempt the manager then drops the action.
					return false;
				}
			}
		} catch(Throwable e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public boolean equals(Object o) {
		if ( this == o ) {
			return true;
		}

		if ( o == null || PushConfirm.class != o.getClass() ) {
			return false;
		}

		PushConfirm push = (PushConfirm) o;
		// Two confirms with the same track ID are equal, and two with null track IDs are equal to
		// each other; hashCode follows the same rule.
		if ( this.trackId != null ) {
			return this.trackId.equals(push.trackId);
		}
		else {
			return push.trackId == null;
		}
	}

	@Override
	public int hashCode() {
		return this.trackId != null ? this.trackId.hashCode() : 0;
	}
}
