/*
 * Holds one page's rendering state: its index, bitmap, page and thumbnail bounds, size and
 * visibility, plus the listeners to notify. Listeners are weakly held and guarded by the object's
 * lock. The bounds rects are returned by reference, not copied.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.obnomex.pdf.engine.PagePart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class PageState {
	/**
	 * Weak keys let a listener drop out once nothing else references it; the Void values are
	 * always null.
	 */
	protected WeakHashMap<PageListener, Void> listeners;

	protected Bitmap bitmap;

	protected Rect pageBounds;
	protected Rect thumbBounds;

	protected PagePart thumbCache;

	protected int pageIndex;

	protected int pageWidth;
	protected int pageHeight;

	protected boolean visible;

	public PageState(final int pageIndex, PageListener listener, boolean visible) {
		this.pageIndex = pageIndex;
		// Reads this page's entry from the reader activity's page info array, so that activity
		// must exist and pageIndex must be within the array.
		thumbCache = PdfReaderActivity.getInstance().getPageInfos()[pageIndex];
		listeners = new WeakHashMap<PageListener, Void>();
		if (listener != null) {
			listeners.put(listener, null);
		}
		this.visible = visible;
		pageBounds = new Rect();
		thumbBounds = new Rect();
	}

	public synchronized void addListener(PageListener pageListener) {
		if (pageListener == null) {
			return;
		}
		if (listeners.keySet().contains(pageListener)) {
			return;
		}
		listeners.put(pageListener, null);
	}

	public synchronized void addListeners(Collection<PageListener> listener) {
		if (listener == null) {
			return;
		}
		for (PageListener pageListener : listener) {
			addListener(pageListener);
		}
	}

	/**
	 * Drops a recycled bitmap so callers get null rather than one that can no longer be drawn.
	 */
	public Bitmap getBitmap() {
		if (bitmap != null) {
			if (bitmap.isRecycled()) {
				bitmap = null;
			}
		}
		return bitmap;
	}

	public final Rect getPageBounds() {
		return pageBounds;
	}

	/**
	 * Copies the keys into a new list under the lock, so callers can iterate it while listeners
	 * are added or collected.
	 */
	public final synchronized Collection<PageListener> getListeners() {
		List<PageListener> out = new ArrayList<PageListener>();
		Set<PageListener> copy = listeners.keySet();
		for (PageListener listener : copy) {
			if (listener != null) {
				out.add(listener);
			}
		}
		return out;
	}

	public final int getPageIndex() {
		return pageIndex;
	}

	public final Rect getThumbBounds() {
		return thumbBounds;
	}

	public final boolean isVisible() {
		return visible;
	}
}
