/*
 * Callback run when a download handle's state changes.
 */
package com.obnomex.util.download;

public interface DownloadObserver {
	public void onStateChanged(Download handle);
}
