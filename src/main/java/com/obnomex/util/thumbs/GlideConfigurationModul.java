/*
 * Configures Glide's disk cache as a .gthumbs folder in the app's internal cache, sized 1000 bytes
 * per ThumbsManager.maxSizeKb unit; the default 100000 gives 100,000,000 bytes.
 */
package com.obnomex.util.thumbs;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;

public class GlideConfigurationModul implements GlideModule {
	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		int size = 1000 * ThumbsManager.maxSizeKb;
		
		builder.setDiskCache(new InternalCacheDiskCacheFactory(context, ".gthumbs", size));
	}
	@Override
	public void registerComponents(Context context, Glide glide, Registry registry) {

	}
}
