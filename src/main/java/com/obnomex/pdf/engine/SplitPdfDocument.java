/*
 * Presents a folder of single-page PDF files as one document. PageMap gives the page count and
 * boxes, and getCore opens a PDFCore on a page's own file when asked. Cores sit in a four-entry
 * LRU cache, and an evicted entry frees its native file. Rendering goes through the returned core;
 * renderTile here always throws.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.util.SparseArray;

import androidx.collection.LruCache;

import com.obnomex.pdf.engine.search.SearchListener;
import com.obnomex.pdf.engine.search.SearchTask;

import java.io.File;

public class SplitPdfDocument implements PdfDocument {

	private File file;

	private String path;

	private String filePattern;

	private PagePart[] pages;

	private boolean[] enabledPages;

	private int pageCount;

	private LruCache<Integer, PDFCore> cache;
	private PageMap pageMap;
	/**
	 * Ring of the last three distinct pages passed to setCurrentPage, which PDFCore calls for
	 * cores with this parent; -1 marks an empty slot.
	 */
	private int[] recentPages = { -1, -1, -1 };
	private int nextSlot = 0;

	/**
	 * Keeps every core created, so a page evicted from the cache reuses its core and isReady
	 * reopens it.
	 */
	private SparseArray<PDFCore> openCores = new SparseArray<PDFCore>();

	public SplitPdfDocument(File file) {
		this.file = file;
		path = this.file.getAbsolutePath();
		// For a folder named book, page 0 is book/book.1.pdf, inside the folder itself.
		filePattern = this.file.getName() + ".%d.pdf";
	}

	@Override
	public boolean isReady() {
		try {

			pageMap = new PageMap(file);
			if (pageMap == null)
				return false;
			pageCount = pageMap.getPageCount();
			if (pageCount <= 0)
				return false;
			pages = new PagePart[pageCount];

			for (int i = 0; i < pageCount; i++) {
				PageMap.PageEntry entry = pageMap.getPage(i);
				pages[i] = new PagePart(this, i, entry.getBox().width(), entry.getBox().height());
			}

			cache = new LruCache<Integer, PDFCore>(4) {

				@Override
				protected void entryRemoved(boolean evicted, Integer key, PDFCore oldValue, PDFCore newValue) {
					if (evicted) {
						oldValue.setCacheEnabled(false);
					}
				}

			};
			return true;
		} catch (Throwable t) {
			return false;
		}

	}

	@Override
	public int getPageCount() {
		return pageCount;
	}

	@Override
	public void setCurrentPage(int page) {
		boolean found = false;

		for (int i = 0; i < recentPages.length; i++)
			if (recentPages[i] == page) {
				found = true;
				break;
			}

		if (!found) {

			// A page already in the ring is not moved; the oldest slot is overwritten.
			recentPages[nextSlot] = page;

			nextSlot++;

			nextSlot %= recentPages.length;

		}
	}

	@Override
	public void cancel() {
	}

	@Override
	public PagePart[] getParts() {
		return pages;
	}

	@Override
	public boolean renderTile(int page, Bitmap bm, int sx, int sy, int w, int h, int bm_w, int bm_h) {
		throw new IllegalStateException("should not ever get in here..");

	}

	@Override
	public SearchTask startSearch(String query, SearchListener listener) {
		return null;
	}

	@Override
	public String getPath() {

		return path;
	}

	@Override
	public void setCacheEnabled(boolean cache) {

		if (cache)
			return;

		pages = null;
		path = null;
		pageCount = -1;

	}

	@Override
	public File getCacheDir() {
		return file;
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public PagePart getPart(int id) {
		return pages == null ? null : pages[id];
	}

	public int getPageRotation(int page) {
		// Needs isReady to have built pageMap; returns the entry's number, or -1 for an
		// out-of-range page or a missing entry.
		if (page < 0 || page >= pageMap.getPageCount())
			return -1;
		PageMap.PageEntry entry = pageMap.getPage(page);
		if (entry != null)
			return entry.getNumber();
		return -1;
	}

	/**
	 * Touching the recent pages first makes them most recently used, so putting a new page evicts
	 * an entry outside that set. The core is cached before isReady; if opening fails it is freed,
	 * removed and null is returned.
	 */
	synchronized public PdfDocument getCore(int page) {

		for (int i = 0; i < recentPages.length; i++)
			cache.get(recentPages[i]);

		PDFCore core = cache.get(page);

		if (core != null)
			return core;

		core = openCores.get(page);

		if (core == null) {

			try {
				File file = getPageFile(page);
				if (file == null)
					return null;
				core = new PDFCore(this, file, 16);
				openCores.put(page, core);
			} catch (Throwable t) {
				core = null;
			}
		}

		if (core == null)
			return null;

		cache.put(page, core);

		if (core.isReady())
			return core;

		core.setCacheEnabled(false);
		// A removal on request, not an eviction, so entryRemoved does not free the core a second
		// time.
		cache.remove(page);

		return null;
	}

	synchronized public File getPageFile(int page) {
		// With a mask set, the page must lie within it or the lookup throws; with no mask, any
		// page whose file exists is allowed.
		if (enabledPages != null && !enabledPages[page])
			return null;
		File file = new File(this.file, String.format(filePattern, page + 1));
		return file.exists() ? file : null;
	}

	public boolean isPageEnabled(int page) {
		// Unlike getPageFile, no mask here means every page reports disabled.
		if (enabledPages == null)
			return false;
		if (page < 0 || page >= enabledPages.length)
			return false;
		return enabledPages[page];
	}

	synchronized public void setEnabledPages(boolean[] enabledPages) {
		// Sized by the first call only; a later longer array throws, and a shorter one leaves the
		// tail unchanged.
		if (this.enabledPages == null)
			this.enabledPages = new boolean[enabledPages.length];
		System.arraycopy(enabledPages, 0, this.enabledPages, 0, enabledPages.length);
	}

}
