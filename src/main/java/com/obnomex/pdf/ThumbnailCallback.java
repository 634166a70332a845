/*
 * Notified with a thumbnail file, its page index and the page count.
 */
package com.obnomex.pdf;

import java.io.File;

public interface ThumbnailCallback {
	public void onThumbnailReady(File file, int pageIdx, int pageCount);
}
