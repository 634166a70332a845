package com.obnomex.util.gui;

/**
 * Something that shows a busy state while a background task runs (an activity's progress dialog,
 * a screen's spinner). Tasks call showProgress before they start and dismissProgress when done.
 */
public interface LoadingIndicator {

	void showProgress();

	void dismissProgress();
}
