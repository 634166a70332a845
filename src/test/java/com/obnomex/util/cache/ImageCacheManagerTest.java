package com.obnomex.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The image cache holds 20 MB of bitmaps at 4 bytes per pixel and drops the least recently used. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageCacheManagerTest {

	static class Entry extends BitmapEntry {
		Entry(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		public void run() {
		}
	}

	@Test
	public void dropsTheOldestPicturesBeyondTwentyMegabytes() {
		ImageCacheManager.init(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getCacheDir());
		androidx.collection.LruCache<String, BitmapEntry> cache = ImageCacheManager.getInstance().bitmapCache;
		for (int i = 0; i < 6; i++) {
			cache.put("p" + i, new Entry(Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888)));
		}
		cache.put("empty", new Entry(null));
		assertEquals(5 * 4 * 1024 * 1024, cache.size());
		assertNull(cache.get("p0"));
		assertEquals(6, cache.putCount() - cache.evictionCount());
	}
}
