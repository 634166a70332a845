/*
 * Holds one cached thumbnail keyed by its URL: the optional decoded bitmap, its size and a byte
 * estimate of four bytes per pixel. Equality and hash code use only the URL, so ThumbsManager's
 * map and LRU list treat entries for the same URL as one. Releasing drops or recycles the bitmap
 * while the entry itself stays cached.
 */
package com.obnomex.util.thumbs;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.util.concurrent.Future;

public class CachedThumb {
	private static final boolean debugLogging = ThumbsManager.verbose;
	private String url;
	private String tag;
	private int urlHash;
	private File file;
	private Bitmap bitmap;
	private int sizeBytes;
	private int width;
	private int height;
	private Future<?> loadTask;

	CachedThumb(String url, String tag) {
		this.url = url;
		urlHash = hashKey(url);
		this.tag = tag;
	}
	static int hashKey(String url) {
		return url.hashCode();
	}

	public synchronized Bitmap getBitmap() {
		// A recycled bitmap can no longer be drawn, so it is reported as an error instead of
		// returned.
		if(this.bitmap!=null && this.bitmap.isRecycled())
			throw new IllegalStateException("getBitmap(RECYCLED)");
		return bitmap;
	}
	File getFile() {
		return file;
	}
	String getUrl() {
		return url;
	}
	public boolean hasTag(String thumbTag) {
		return tag.equals(thumbTag);
	}
	@Override
	public boolean equals(Object o) {
		try {
			CachedThumb other = (CachedThumb) o;
			// The stored hash rejects most mismatches cheaply; a null or non-CachedThumb argument
			// throws, which is caught and reported as not equal.
			if(other.urlHash != urlHash)
				return false;
			return url.equals(other.url);
		} catch(Throwable e) {
			return false;
		}
	}
	int getSizeBytes() {
		return sizeBytes;
	}
	public synchronized int computeBitmapBytes() {
		return bitmap == null ? 0 : bitmap.getWidth() * bitmap.getHeight() * 4;
	}
	public synchronized int release() {
		return releaseBitmap(false);
	}

	@Override
	public int hashCode() {
		return urlHash;
	}
	public synchronized int releaseBitmap(boolean recycle) {
		if(this.bitmap != null) {
			if(debugLogging) Log.i("Thumbs", "Thumb(" + this.hashCode() + ").releaseBitmap:" + (this.bitmap == null ? "null" : ("Bmp[" + this.bitmap.getWidth() + "x" + this.bitmap.getHeight() + "]")));

			if(recycle) {
				this.bitmap.recycle();
			}
			if(debugLogging && this.sizeBytes == 0)
				Log.e("Thumbs", "mSizeBytes == 0 !!!!!!!");
			this.bitmap = null;
			// Returns the size recorded by attachBitmap, so callers can subtract it from a running
			// total.
			return this.sizeBytes;
		}
		return 0;
	}
	synchronized boolean attachBitmap(Bitmap theBitmap) {
		 if(loadTask != null && loadTask.isCancelled())
			 return false;
		 loadTask = null;
		this.bitmap = theBitmap;
		 if(debugLogging) Log.i("Thumbs", "Thumb(" + this.hashCode() + ").setup:" + (this.bitmap == null ? "null" : ("Bmp[" + this.bitmap.getWidth() + "x" + this.bitmap.getHeight() + "]")));

		 this.width = theBitmap.getWidth();
		 this.height = theBitmap.getHeight();
		 // Example: a 200x150 bitmap gives 200 * 150 * 4 = 120,000 bytes; theBitmap must not be
		 // null, since its size is read.
		 this.sizeBytes = this.width * this.height * 4;
		return true;
	}
}
