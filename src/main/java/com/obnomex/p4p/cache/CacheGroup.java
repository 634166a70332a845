/*
 * Keeps one group's entries and its set of non-transient variant ids. Bitmap saves and deletions
 * go through the shared PageCache, and its onChanged hook is called after each change. The rowId,
 * groupId and date given at construction become the name fields of every bitmap the group saves.
 */
package com.obnomex.p4p.cache;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CacheGroup {

	/**
	 * list of entries that belong to this group
	 */
	LinkedList<CacheEntry> entries = new LinkedList<CacheEntry>();

	/**
	 * list of entries, grouped by entry type
	 */
	Hashtable<Character, LinkedList<CacheEntry>> entriesByType = new Hashtable<Character, LinkedList<CacheEntry>>();

	/**
	 * variant ids of the non-transient entries in this group
	 */
	HashSet<Integer> variantIds = new HashSet<Integer>();
	PageCache cache;
	int rowId;
	int groupId;
	Date date;

	public CacheGroup(PageCache cache, int rowId, int groupId, Date date) {
		super();
		this.cache = cache;
		this.rowId = rowId;
		this.groupId = groupId;
		this.date = date;
		// Gives each known type char, including '.', an empty list, so findGroup can add typed
		// entries without a null check.
		char chars[] = PageCache.getTypeChars();
		for (int i = 0; i < chars.length; i++) {
			entriesByType.put(chars[i], new LinkedList<CacheEntry>());
		}
	}

	public void addEntry(CacheEntry e) {
		if (!e.isTransient()) {
			variantIds.add(e.getVariant());
		}
		// Prepends: load feeds files newest first, so the list ends up oldest first, which matches
		// addBitmap's appending.
		entries.add(0, e);
		cache.onChanged();
	}

	public List<CacheEntry> getEntries() {
		return entries;
	}

	public boolean containsVariant(int variant) {
		return variantIds.contains(variant);
	}

	public CacheEntry addBitmap(Bitmap bi, int variant) {
		CacheEntry e = cache.saveBitmap(bi, rowId, groupId, date.getTime(),
				variant);
		if (e != null) {
			variantIds.add(variant);
			entries.add(e);
			cache.onChanged();
		}
		return e;
	}
	
	public CacheEntry addTransientBitmap(Bitmap bi, int variant) {
		CacheEntry e = cache.saveTransient(bi, rowId, groupId, date.getTime(),
				variant);
		// Transient saves never enter variantIds, so containsVariant ignores them.
		if (e != null) {
			entries.add(e);
			cache.onChanged();
		}
		return e;
	}

	public void removeVariant(int variant) {
		variantIds.remove(variant);
		Iterator<CacheEntry> itr = entries.iterator();
		while (itr.hasNext()) {
			CacheEntry e = itr.next();
			// Transient copies of the variant are kept; removing through the iterator avoids a
			// ConcurrentModificationException.
			if (e.getVariant() == variant && !e.isTransient()) {
				cache.deleteEntry(e);
				itr.remove();
			}
		}
		cache.onChanged();
	}

}
