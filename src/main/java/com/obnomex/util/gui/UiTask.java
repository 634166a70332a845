package com.obnomex.util.gui;

import android.app.Activity;

/**
 * A runnable for the UI thread that knows the activity it was posted for; the poster attaches
 * the activity before it posts the task, and runTask does the work.
 */
public abstract class UiTask implements Runnable {

	protected Activity hostActivity;

	public void attach(Activity activity) {
		this.hostActivity = activity;
	}

	@Override
	public void run() {
		runTask();
	}

	protected abstract void runTask();
}
