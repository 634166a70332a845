/*
 * Concrete cache entry whose getType always returns '.', ignoring typeChar.
 */
package com.obnomex.p4p.cache;

import java.io.File;

public class DefaultCacheEntry extends CacheEntry {
	protected DefaultCacheEntry(File f, PageCache context) {
		super(f, context);
	}

	@Override
	public char getType() {
		return '.';
	}
}
