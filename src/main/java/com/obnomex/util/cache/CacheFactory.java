/*
 * Builds an ImageCacheManager wired with a bitmap cache sized 20 * 1024 * 1024 = 20,971,520 bytes
 * (as measured by BitmapLruCache.sizeOf), the given cache directory, and separate cached thread
 * pools for loading and callbacks.
 */
package com.obnomex.util.cache;

import android.content.Context;

import java.io.File;
import java.util.concurrent.Executors;

public class CacheFactory {
	
	public ImageCacheManager create(Context ctx, File cacheDir){
		
		ImageCacheManager instance = new ImageCacheManager();
		instance.bitmapCache = new BitmapLruCache((1024*1024)*20);
		instance.cacheDir = cacheDir;
		instance.loadExecutor = Executors.newCachedThreadPool();
		instance.callbackExecutor = Executors.newCachedThreadPool();
		
		return instance;
	}

}
