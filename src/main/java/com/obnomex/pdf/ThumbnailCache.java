/*
 * Stores page thumbnails as JPEG files named by page index in a cache folder under a root
 * directory. A save marks its index as pending, so hasThumbnail and loadThumbnail report nothing
 * for that index until the save returns.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailCache {

	protected File cacheDir;

	protected File[] fileSlots;
	protected List<Integer> pendingPages;

	protected ThumbnailCache(File rootDir) {
		fileSlots = new File[1024];
		pendingPages = new ArrayList<Integer>();
		cacheDir = new File(rootDir, "cache/");
		if (!cacheDir.exists()) {
			cacheDir.mkdir();
		}
	}

	/**
	 * Returns null instead of throwing when the cache cannot be set up.
	 */
	public static ThumbnailCache open(File rootDir) {
		try {
			return new ThumbnailCache(rootDir);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Reuses cached File objects for indexes 1 to 1023; index 0 and anything outside that range
	 * get a new File on each call. For example, 5 maps to 5.thumb.
	 */
	private File getThumbFile(int index) {
		File out = null;
		if (index > 0 && index < 1024) {
			out = fileSlots[index];
		}
		if (out != null) {
			return out;
		}
		out = new File(cacheDir, getThumbFileName(index));
		if (index > 0 && index < 1024) {
			fileSlots[index] = out;
		}
		return out;
	}

	private String getThumbFileName(int index) {
		return Integer.toString(index) + ".thumb";
	}

	public boolean hasThumbnail(int index) {
		boolean result = getThumbFile(index).exists();
		boolean pending = pendingPages.contains(index);
		return result && !pending;
	}

	public Bitmap loadThumbnail(int index) {
		if (pendingPages.contains(index)) {
			return null;
		}
		String path = getThumbFile(index).getAbsolutePath();
		Bitmap out = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// On API 26 and later, decodes into a hardware bitmap, which is immutable and held in
			// graphics memory.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				opts.outConfig = Bitmap.Config.HARDWARE;
			}
			out = BitmapFactory.decodeFile(path, opts);
			if (out != null) {
				out.prepareToDraw();
			}
		} catch (Throwable e) {
			out = null;
		}
		return out;
	}

	/**
	 * Compresses as JPEG at quality 80. Write errors are swallowed, and the pending mark is still
	 * cleared afterwards.
	 */
	public void saveThumbnail(int index, Bitmap btm) {
		pendingPages.add(index);
		FileOutputStream fos = null;
		try {
			File file = getThumbFile(index);
			fos = new FileOutputStream(file);
			btm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
		} catch (Throwable t) {
		} finally {
			try {
				fos.close();
			} catch (Throwable t) {
			}
		}
		// The Integer cast makes remove drop the value index rather than the element at position
		// index.
		pendingPages.remove((Integer)index);
	}
}
