/*
 * Runs a login step in the background between showing and dismissing the progress indicator:
 * pending saves are flushed, then either server status is checked (logging enabled) or state,
 * database and file store are synced from the server. Result 0 means success, 1 failure and 2 an
 * app id reset, which skips the callback.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.LoadingIndicator;

public class LoginTask extends CompatAsyncTask<Boolean, Void, Integer> {

	public interface LoginCallback {
		public void onLoginResult(boolean successful);
	}

	private LoginCallback listener;
	private LoadingIndicator progressDialog;

	public LoginTask(LoginCallback listener, LoadingIndicator progress) {
		this.listener = listener;
		this.progressDialog = progress;
	}

	@Override
	protected Integer doInBackground(Boolean... params) {
		Integer result;
		App.getInstance().flushPendingSaves(false);
        result = Integer.valueOf(0);
		if (AppConfig.loggingEnabled) {
			final PrintAboApi.SessionInfo info = App.getInstance().handleServerStatus(true);
			if (info != null) {
				if (info.isSameApp) {
					return 0;
				} else {
					if (info.needsReset) {
						if (App.getInstance().getActivity() != null) {
							// setAppId is posted to the UI thread when an activity exists, so it
							// may run after this method has returned 2.
							App.getInstance().getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									App.getInstance().setAppId(info.appId);
								}
							});
						} else {
							App.getInstance().setAppId(info.appId);
						}
						return 2;
					}
				}
			}
			// No status, or a status that is neither same-app nor reset, counts as failure.
			return 1;
		} else {
			if (!App.getInstance().syncFromServer(App.getInstance().getAppState(), App.getInstance().getDatabase(), App.getInstance().getFileStore(), true, true)) {
				result = Integer.valueOf(1);
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (progressDialog != null) {
			progressDialog.dismissProgress();
		}

		if (result.intValue() != 2) {
			if (listener != null) {
				listener.onLoginResult(result.intValue() == 0);
			}
		}
	}

	@Override
	protected void onPreExecute() {
		if (progressDialog != null) {
			progressDialog.showProgress();
		}
	}

}
