/*
 * Wraps the native pdf library for one PDF file. isReady opens the file and builds a PagePart per
 * page from native page sizes, and renderTile draws part of a page into a bitmap. A core created
 * with a SplitPdfDocument parent treats every page number it receives as page 0 and reports
 * selections to the parent. setCacheEnabled(false) frees the native file until isReady runs again.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.SearchListener;
import com.obnomex.pdf.engine.search.SearchTask;

import java.io.File;

public class PDFCore implements PdfDocument {
	 

	private File file, folder;

	private String path, name;

	private PagePart[] pages; 

	private int selectedPage = -1;

	/**
	 * Shared by all instances: the path constructor overwrites it when the folder name before its
	 * first dot parses as an integer, and leaves it unchanged otherwise.
	 */
	static public int fileId = -1;

	private SplitPdfDocument parent = null;

	private long renderedPage;
	private int pageCount;

	private int resolution = 16;

	 

	static {
		System.loadLibrary("pdf");

	}

	public PDFCore(String path, int resolution) {
		this.path = path;
		file = new File(path);

		folder = file.getParentFile();
		// The name comes from the parent folder, not the file: folder 42.data gives fileId 42 and
		// name 42.pdf.
		name = folder.getName();

		if (name.indexOf('.') > 0)
			name = name.substring(0, name.indexOf('.'));

		try {
			fileId = Integer.parseInt(name);
		} catch (Throwable t) {

		}

		name += ".pdf";

		this.resolution = resolution;

	}

	public PDFCore(SplitPdfDocument parent, File file, int resolution) {
		this.file = file;
		path = file.getAbsolutePath();
		folder = this.file.getParentFile();
		name = folder.getName() + ".pdf";
		this.resolution = resolution;
		this.parent = parent;
	}

	private native int openFile(String filename, int res);

	private native void releaseFile();

	private native void selectPage(int index);

	private native boolean renderPage(int index, Bitmap bm, int sx, int sy, int w, int h, int bm_w, int bm_h);

	private native boolean renderSelectedPage(Bitmap bm, int sx, int sy, int w, int h, int bm_w, int bm_h);

	private native int getPageHeight(int i);

	private native int getPageWidth(int i);

	 

	@Override
	synchronized public boolean isReady() {
		try {

			// Reopens the file and rebuilds the page array on each call; zero pages or any error
			// means not ready.
			pageCount = openFile(path, resolution);

			if (pageCount > 0) {
				pages = new PagePart[pageCount];

				for (int i = 0; i < pageCount; i++) {
					pages[i] = new PagePart(this, i, getPageWidth(i), getPageHeight(i));
				}

				return true;
			}
			return false;
		} catch (Throwable t) {
			return false;
		}
	}

	@Override
	public int getPageCount() { 
	
		return pageCount;
	}

	@Override
	synchronized public void setCurrentPage(int page) {
		if (hasParent()) {
			parent.setCurrentPage(page);
			page = 0;
		}
		// The native selection is skipped when unchanged; renderTile then uses the selected-page
		// path for that page.
		if (selectedPage == page)
			return;
		selectPage(page);
		selectedPage = page;
	}

	@Override
	public void cancel() {
	}

	@Override
	public PagePart[] getParts() {
		return pages;
	}

	@Override
	synchronized public boolean renderTile(int page, Bitmap bm, int sx, int sy, int w, int h, int bm_w, int bm_h) {
		if (hasParent())
			page = 0;

		long time = System.currentTimeMillis();

		boolean rendered;
		if (page == selectedPage) {
			rendered = renderSelectedPage(bm, sx, sy, w, h, bm_w, bm_h);
		} else {
			rendered = renderPage(page, bm, sx, sy, w, h, bm_w, bm_h);
		}
		long t2 = System.currentTimeMillis();

		return rendered;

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
	synchronized public void setCacheEnabled(boolean cache) {

		// Only a disable request acts: it frees the native file and clears pages, so getPart
		// returns null until isReady runs again.
		if (cache)
			return;

		releaseFile();
		pages = null;
		pageCount = -1;
		selectedPage = -1;

	}

	@Override
	public File getCacheDir() {
		return folder;
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public PagePart getPart(int id) {
		return pages == null ? null : pages[id];
	}

	public boolean hasParent() {
		return parent != null;
	}

}
