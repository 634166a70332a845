package com.obnomex.p4p;

import android.os.AsyncTask;
import android.os.Build;

import com.obnomex.util.download.DlManager;

/**
 * AsyncTask base that picks a shared executor instead of the default.
 */
public abstract class CompatAsyncTask<Params,Progress,Result> extends AsyncTask<Params, Progress, Result> {

	/*
	 * Starts the task on the app's primary executor (plain execute up to API level 10).
	 */
	public void executeCompat(Params... params) {
		// executeOnExecutor exists only from API level 11.
		if (Build.VERSION.SDK_INT <= 10)	{
			super.execute(params);
		} else {
			this.executeOnExecutor(App.getPrimaryExecutor(), params);
		}
	}
	
	/*
	 * Starts the task on the download manager's executor (plain execute up to API level 10).
	 */
	public void executeOnSerialPool(Params... params) {
		if (Build.VERSION.SDK_INT <= 10)	{
			super.execute(params);
		} else {
			this.executeOnExecutor(DlManager.getExecutor(), params);
		}
	}
}
