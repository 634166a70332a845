/*
 * Base for AsyncTasks whose work is runTask, with helpers that run it on App's primary executor or
 * a given one from API 11 on, and use plain execute on older releases.
 */
package com.obnomex.p4p;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.util.concurrent.Executor;

public abstract class P4PAsyncTask extends AsyncTask<Void, Void, Boolean> {

	protected abstract Boolean runTask();

	@SuppressLint("NewApi")
	public void executeOnAppExecutor() {
		// On API 10 and below the executor is ignored.
		if (android.os.Build.VERSION.SDK_INT <= 10) {
			this.execute((Void[]) null);
		} else {
			this.executeOnExecutor(App.getPrimaryExecutor(), (Void[]) null);
		}
	}

	@SuppressLint("NewApi")
	public void executeWith(Executor exec) {
		if (android.os.Build.VERSION.SDK_INT <= 10) {
			this.execute((Void[]) null);
		} else {
			this.executeOnExecutor(exec, (Void[]) null);
		}
	}

	@Override
	protected final Boolean doInBackground(Void... params) {
		return runTask();
	}

}
