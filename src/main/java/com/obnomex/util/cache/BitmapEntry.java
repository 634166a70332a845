/*
 * Runnable cache entry holding a bitmap and a priority, with the bitmap read under the entry's
 * lock.
 */
package com.obnomex.util.cache;

import android.graphics.Bitmap;

public abstract class BitmapEntry implements Runnable{
	
	protected Bitmap bitmap;
	protected int priority = 0;
	
	public synchronized Bitmap getBitmap(){
		return this.bitmap;
	}

}
