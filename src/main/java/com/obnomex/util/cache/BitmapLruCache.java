package com.obnomex.util.cache;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapLruCache extends LruCache<String, BitmapEntry> {

	public BitmapLruCache(int maxSize) {
		super(maxSize);
	}

	/**
	 * Size of an entry in bytes (4 bytes per pixel), 0 while no bitmap is loaded
	 */
	@Override
	protected int sizeOf(String key, BitmapEntry entry) {
		
		Bitmap bmp = entry.getBitmap();
		if(bmp == null) return 0;
		return bmp.getWidth()*bmp.getHeight()*4;
		
	}

}
