/*
 * Null-object group with no cache, no date and ids of -1; every mutator does nothing and
 * containsVariant is always false.
 */
package com.obnomex.p4p.cache;

import android.graphics.Bitmap;

import java.util.List;

public class EmptyCacheGroup extends CacheGroup {

	public EmptyCacheGroup() {
		// The superclass constructor only stores these and calls the static getTypeChars, so the
		// nulls are never dereferenced here.
		super(null, -1, -1, null);
	}

	/*
	 * overridden behavour
	 */

	public void addEntry(CacheEntry e) {
	}

	public List<CacheEntry> getEntries() {
		return entries;
	}

	@Override
	public boolean containsVariant(int variant) {
		return false;
	}

	@Override
	public CacheEntry addBitmap(Bitmap bi, int variant) {
		return null;
	}

	@Override
	public CacheEntry addTransientBitmap(Bitmap bi, int variant) {
		return null;
	}

	@Override
	public void removeVariant(int variant) {
	}

}
