package com.obnomex.p4p.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.p4p.App;
import com.obnomex.util.gui.LoadingIndicator;

import app.analytics.TrackingManager;

/**
 * The user's choice for the usage tracker: kept in the preference that app.analytics.TrackingManager
 * reads when the app starts, and handed on to it at once. Status 1 is on, 0 off.
 */
public class LifeTracking {

	public interface Listener {
		void onStateReceived(State state);
	}

	public static class State {
		private int status;
		private boolean successful;

		State(int status, boolean successful) {
			this.status = status;
			this.successful = successful;
		}

		public int getStatus() {
			return status;
		}

		public boolean isSuccessful() {
			return successful;
		}

		public void setEnabled(boolean enabled) {
			status = enabled ? 1 : 0;
		}

		public void submit(LoadingIndicator indicator, Listener listener) {
			indicator.showProgress();
			successful = getPrefs().edit().putBoolean("prefTrackingIsOn", status == 1).commit();
			TrackingManager.getInstance().setTrackingEnabled(status == 1);
			indicator.dismissProgress();
			listener.onStateReceived(this);
		}
	}

	private static LifeTracking instance;

	public static synchronized LifeTracking getInstance() {
		if (instance == null) {
			instance = new LifeTracking();
		}
		return instance;
	}

	private static SharedPreferences getPrefs() {
		return App.getInstance().getSharedPreferences("prefTrackingManager", Context.MODE_PRIVATE);
	}

	public void requestState(LoadingIndicator indicator, Listener listener) {
		indicator.showProgress();
		State state = new State(getPrefs().getBoolean("prefTrackingIsOn", true) ? 1 : 0, true);
		indicator.dismissProgress();
		listener.onStateReceived(state);
	}
}
