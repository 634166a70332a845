package com.obnomex.util.thumbs;

/**
 * Callback for ThumbsManager.getThumb.
 */
public interface ThumbLoadListener {
	// Called once the bitmap of a thumb has been loaded.
	boolean onLoaded(CachedThumb thumbIfLoaded);
}
