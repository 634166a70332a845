package com.obnomex.baseapp;

import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.util.NetworkMonitor;

/**
 * Started when the app gets a state that is not loaded: once the network is connected again and the
 * state is still not loaded, the app loads its state anew; offline the not-loaded state stays.
 */
public class StateCheckTask extends AsyncTask<Void, Void, Boolean> {

	public void start(Void... params) {
		executeOnExecutor(App.getSecondaryExecutor(), params);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		NetworkMonitor monitor = NetworkMonitor.getInstance();
		return monitor != null && monitor.isConnected();
	}

	@Override
	protected void onPostExecute(Boolean connected) {
		AppState state = App.getInstance().getAppState();
		if (connected && (state == null || !state.isReady())) {
			App.getInstance().checkLoginState(false);
		}
	}
}
