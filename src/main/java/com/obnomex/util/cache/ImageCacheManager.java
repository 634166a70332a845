/*
 * Process-wide holder for the image cache state. init creates the single instance through the
 * static factory on the first call only, and later calls are ignored. getInstance returns null
 * until init has run.
 */
package com.obnomex.util.cache;

import android.content.Context;

import androidx.collection.LruCache;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class ImageCacheManager {
	
	protected static ImageCacheManager instance;
	protected static CacheFactory factory = new CacheFactory();
	protected LruCache<String, BitmapEntry> bitmapCache;
	protected File cacheDir;
	protected ExecutorService loadExecutor, callbackExecutor;
	
	public static ImageCacheManager getInstance(){
		return instance;
	}
	
	public static void init(Context context, File cacheDir){
		if(instance == null) {
			instance = factory.create(context, cacheDir);
		}
	}
	
	public ExecutorService getCallbackExecutor(){
		return this.callbackExecutor;
	}

}
