/*
 * Handle on one entry's transfer: completion, progress against a maximum, stopping, observers and
 * a progress listener.
 */
package com.obnomex.util.download;

public interface Download {

	public void addObserver(DownloadObserver o);
	public void setProgressListener(ProgressListener pl);

	public boolean isFinished();

	public int getProgress();
    public int getMax();
	public void stop();

	public CacheEntry getEntry();
}
