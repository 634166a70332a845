package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.collection.LruCache;

import com.obnomex.pdf.PageListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.ThumbnailCache;
import com.obnomex.pdf.ThumbnailCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Renders the reader's bitmaps on one worker thread through PdfDocument.renderTile: page
 * thumbnails (kept as cache/&lt;index&gt;.thumb in the PDF directory), fit-page bitmaps, large tiles
 * for the visible part of a zoomed page, gallery images from files and page renders saved to
 * files. Finished tiles are reported to the listeners that asked for them.
 */
public class TileManager {
    /** Thumbnails are rendered with their longer side at this size. */
    protected static final int THUMB_SIZE = 256;

    protected enum Kind {THUMB, FIT, LARGE, FILE, SAVE}

    /**
     * One bitmap of a page. region is the requested part of the page scaled to pageWidth x
     * pageHeight; bounds is the part the current bitmap holds, so a tile keeps showing its last
     * bitmap while a new region renders.
     */
    public class Tile {
        protected final Kind kind;
        protected final int pageIndex;
        protected int pageWidth, pageHeight;
        protected final Rect region = new Rect();
        protected final Rect bounds = new Rect();
        protected final Rect srcRect = new Rect();
        protected volatile Bitmap bitmap;
        protected boolean queued = false;
        protected final List<PageListener> listeners = new ArrayList<>();

        protected File file;
        protected Bitmap.CompressFormat format;
        protected int quality;
        protected ThumbnailCallback callback;

        protected Tile(Kind kind, int pageIndex, int pageWidth, int pageHeight) {
            this.kind = kind;
            this.pageIndex = pageIndex;
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
            region.set(0, 0, pageWidth, pageHeight);
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * The part of the scaled page that the bitmap covers; the requested part while there is
         * no bitmap yet.
         */
        public synchronized Rect getBounds() {
            return bitmap != null ? bounds : region;
        }

        /**
         * The whole bitmap, as source rect for drawing.
         */
        public synchronized Rect getSrcRect() {
            return srcRect;
        }

        public synchronized boolean isReady() {
            return bitmap != null && !queued;
        }

        public synchronized boolean coversRect(Rect r) {
            return isReady() && bounds.contains(r);
        }

        /**
         * Sets the part to render next to r, clipped to the page; r itself is left unchanged.
         */
        public synchronized void clampRect(Rect r) {
            region.set(r);
            if (!region.intersect(0, 0, pageWidth, pageHeight))
                region.set(0, 0, 0, 0);
        }

        public void draw(Canvas canvas, Rect dest, Paint paint) {
            Bitmap b = bitmap;
            if (b != null)
                canvas.drawBitmap(b, getSrcRect(), dest, paint);
        }

        public int getPageIndex() {
            return pageIndex;
        }

        /**
         * Same as getPageIndex: PageParts are numbered from 0 in document order.
         */
        public int getPageNumber() {
            return pageIndex;
        }

        protected synchronized void addListener(PageListener listener) {
            if (listener != null && !listeners.contains(listener))
                listeners.add(listener);
        }

        protected synchronized void setBitmap(Bitmap bm, Rect covered) {
            bitmap = bm;
            bounds.set(covered);
            srcRect.set(0, 0, bm.getWidth(), bm.getHeight());
        }
    }

    protected final File pdfDir;
    protected final int bitmapLimit;
    protected final ThumbnailCache thumbnailCache;
    protected final LruCache<String, Tile> tiles;
    protected final Map<Integer, Tile> thumbs = new HashMap<>();
    protected final LinkedList<Tile> queue = new LinkedList<>();
    protected Thread worker;

    /**
     * cacheBudget is the memory in bytes for fit-page, large and file tiles; bitmapLimit is the
     * largest single bitmap in bytes.
     */
    public TileManager(File pdfDir, int cacheBudget, int bitmapLimit) {
        this.pdfDir = pdfDir;
        this.bitmapLimit = bitmapLimit;
        thumbnailCache = ThumbnailCache.open(pdfDir);
        tiles = new LruCache<String, Tile>(Math.max(1, cacheBudget)) {
            @Override
            protected int sizeOf(String key, Tile value) {
                Bitmap b = value.bitmap;
                return b == null ? 1 : Math.max(1, b.getByteCount());
            }
        };
    }

    protected PagePart getPart(int pageIndex) {
        PdfDocument doc = PdfReaderActivity.getDocument();
        if (doc == null || pageIndex < 0 || pageIndex >= doc.getPageCount())
            return null;
        return doc.getPart(pageIndex);
    }

    /**
     * Returns the page's thumbnail tile; a thumbnail not in memory yet is loaded from the cache
     * file or rendered, and listener hears of it.
     */
    public Tile requestThumb(int pageIndex, PageListener listener) {
        Tile tile;
        synchronized (thumbs) {
            tile = thumbs.get(pageIndex);
            if (tile == null) {
                tile = new Tile(Kind.THUMB, pageIndex, 0, 0);
                thumbs.put(pageIndex, tile);
            }
        }
        if (tile.getBitmap() == null) {
            tile.addListener(listener);
            enqueue(tile, true);
        }
        return tile;
    }

    /**
     * Queues the thumbnails of all pages behind the visible work.
     */
    public void requestAllThumbs() {
        PdfDocument doc = PdfReaderActivity.getDocument();
        if (doc == null)
            return;
        for (int i = 0; i < doc.getPageCount(); i++) {
            Tile tile;
            synchronized (thumbs) {
                tile = thumbs.get(i);
                if (tile == null) {
                    tile = new Tile(Kind.THUMB, i, 0, 0);
                    thumbs.put(i, tile);
                }
            }
            if (tile.getBitmap() == null)
                enqueue(tile, false);
        }
    }

    /**
     * The whole page at width x height. While a new size renders the tile keeps its old bitmap;
     * force2Native and capturing do not change the rendering here.
     */
    public Tile requestFitPage(int pageIndex, boolean force2Native, boolean capturing, int width, int height, PageListener listener) {
        if (width <= 0 || height <= 0)
            return null;
        String key = "fit:" + pageIndex;
        Tile tile = tiles.get(key);
        if (tile == null) {
            tile = new Tile(Kind.FIT, pageIndex, width, height);
            tiles.put(key, tile);
        } else {
            synchronized (tile) {
                if (tile.pageWidth != width || tile.pageHeight != height) {
                    tile.pageWidth = width;
                    tile.pageHeight = height;
                    tile.region.set(0, 0, width, height);
                } else if (tile.bitmap != null) {
                    return tile;
                }
            }
        }
        tile.addListener(listener);
        enqueue(tile, true);
        return tile;
    }

    /**
     * A tile of the page scaled to width x height covering the visible rect. An existing tile of
     * that size is returned as it is; the caller moves it with clampRect and enqueueTile.
     */
    public Tile requestLargeTile(int pageIndex, boolean force2Native, boolean capturing, int width, int height, Rect visible, PageListener listener) {
        if (width <= 0 || height <= 0)
            return null;
        String key = "large:" + pageIndex;
        Tile tile = tiles.get(key);
        if (tile != null && tile.pageWidth == width && tile.pageHeight == height) {
            tile.addListener(listener);
            return tile;
        }
        tile = new Tile(Kind.LARGE, pageIndex, width, height);
        tile.clampRect(visible);
        tile.addListener(listener);
        tiles.put(key, tile);
        enqueue(tile, true);
        return tile;
    }

    /**
     * An image file (gallery picture) scaled to fit width x height.
     */
    public Tile requestFileTile(File file, int pageIndex, int width, int height, PageListener listener) {
        if (file == null || width <= 0 || height <= 0)
            return null;
        String key = "file:" + file.getAbsolutePath() + ":" + width + "x" + height;
        Tile tile = tiles.get(key);
        if (tile == null) {
            tile = new Tile(Kind.FILE, pageIndex, width, height);
            tile.file = file;
            tiles.put(key, tile);
        }
        if (tile.getBitmap() == null) {
            tile.addListener(listener);
            enqueue(tile, true);
            return null;
        }
        return tile;
    }

    /**
     * Renders the page to fit width x height and writes it to file; callback gets the file, or
     * null when rendering or writing failed.
     */
    public void requestSaveTile(int pageIndex, int width, int height, File file, Bitmap.CompressFormat format, int quality, ThumbnailCallback callback) {
        Tile tile = new Tile(Kind.SAVE, pageIndex, width, height);
        tile.file = file;
        tile.format = format;
        tile.quality = quality;
        tile.callback = callback;
        enqueue(tile, true);
    }

    public void enqueueTile(Tile tile) {
        enqueue(tile, true);
    }

    protected void enqueue(Tile tile, boolean first) {
        synchronized (queue) {
            synchronized (tile) {
                if (tile.queued) {
                    if (!first)
                        return;
                    queue.remove(tile);
                }
                tile.queued = true;
            }
            if (first)
                queue.addFirst(tile);
            else
                queue.addLast(tile);
            if (worker == null) {
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        work();
                    }
                }, "TileManager");
                worker.setDaemon(true);
                worker.start();
            }
            queue.notifyAll();
        }
    }

    protected void work() {
        while (true) {
            Tile tile;
            synchronized (queue) {
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                tile = queue.removeFirst();
            }
            boolean done = false;
            try {
                done = process(tile);
            } catch (Throwable t) {
            }
            synchronized (tile) {
                tile.queued = false;
            }
            if (tile.kind == Kind.SAVE) {
                if (tile.callback != null)
                    tile.callback.onThumbnailReady(done ? tile.file : null, tile.pageIndex, getPageCount());
            } else if (done) {
                List<PageListener> listeners;
                synchronized (tile) {
                    listeners = new ArrayList<>(tile.listeners);
                    if (tile.kind != Kind.LARGE)
                        tile.listeners.clear();
                }
                for (PageListener l : listeners) {
                    try {
                        l.onPageUpdated(tile, tile.kind == Kind.THUMB);
                    } catch (Throwable t) {
                    }
                }
            }
        }
    }

    protected int getPageCount() {
        PdfDocument doc = PdfReaderActivity.getDocument();
        return doc == null ? 0 : doc.getPageCount();
    }

    protected boolean process(Tile tile) throws Exception {
        switch (tile.kind) {
            case THUMB:
                return processThumb(tile);
            case FILE:
                return processFile(tile);
            case SAVE:
                return processSave(tile);
            default:
                return processPage(tile);
        }
    }

    protected boolean processThumb(Tile tile) {
        Bitmap bm = null;
        if (thumbnailCache != null && thumbnailCache.hasThumbnail(tile.pageIndex))
            bm = thumbnailCache.loadThumbnail(tile.pageIndex);
        if (bm == null) {
            PagePart part = getPart(tile.pageIndex);
            if (part == null)
                return false;
            int[] size = fit(part, THUMB_SIZE, THUMB_SIZE);
            bm = render(part, 0, 0, size[0], size[1], size[0], size[1]);
            if (bm == null)
                return false;
            if (thumbnailCache != null)
                thumbnailCache.saveThumbnail(tile.pageIndex, bm);
        }
        tile.setBitmap(bm, new Rect(0, 0, bm.getWidth(), bm.getHeight()));
        return true;
    }

    protected boolean processPage(Tile tile) {
        PagePart part = getPart(tile.pageIndex);
        if (part == null)
            return false;
        Rect r;
        int pageW, pageH;
        synchronized (tile) {
            r = new Rect(tile.region);
            pageW = tile.pageWidth;
            pageH = tile.pageHeight;
        }
        if (r.isEmpty())
            return false;
        // A region larger than the bitmap limit is cut down to its top rows
        if ((long) r.width() * r.height() * 4 > bitmapLimit)
            r.bottom = r.top + Math.max(1, bitmapLimit / 4 / r.width());
        Bitmap bm = render(part, r.left, r.top, r.width(), r.height(), pageW, pageH);
        if (bm == null)
            return false;
        synchronized (tile) {
            // a tile that was resized meanwhile renders again from the queue
            if (pageW != tile.pageWidth || pageH != tile.pageHeight)
                return false;
            setCachedBitmap((tile.kind == Kind.FIT ? "fit:" : "large:") + tile.pageIndex, tile, bm, r);
        }
        return true;
    }

    protected boolean processFile(Tile tile) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(tile.file.getAbsolutePath(), opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0)
            return false;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (opts.outWidth / (opts.inSampleSize * 2) >= tile.pageWidth && opts.outHeight / (opts.inSampleSize * 2) >= tile.pageHeight)
            opts.inSampleSize *= 2;
        Bitmap bm = BitmapFactory.decodeFile(tile.file.getAbsolutePath(), opts);
        if (bm == null)
            return false;
        setCachedBitmap("file:" + tile.file.getAbsolutePath() + ":" + tile.pageWidth + "x" + tile.pageHeight, tile, bm, new Rect(0, 0, bm.getWidth(), bm.getHeight()));
        return true;
    }

    /**
     * Sets the tile's bitmap while it is out of the cache, so the cache counts its new size.
     */
    private void setCachedBitmap(String key, Tile tile, Bitmap bm, Rect covered) {
        synchronized (tiles) {
            boolean cached = tiles.get(key) == tile;
            if (cached)
                tiles.remove(key);
            tile.setBitmap(bm, covered);
            if (cached)
                tiles.put(key, tile);
        }
    }

    protected boolean processSave(Tile tile) throws Exception {
        PagePart part = getPart(tile.pageIndex);
        if (part == null)
            return false;
        int[] size = fit(part, tile.pageWidth, tile.pageHeight);
        Bitmap bm = render(part, 0, 0, size[0], size[1], size[0], size[1]);
        if (bm == null)
            return false;
        FileOutputStream out = new FileOutputStream(tile.file);
        try {
            return bm.compress(tile.format, tile.quality, out);
        } finally {
            out.close();
        }
    }

    /**
     * The largest size with the page's proportions inside maxWidth x maxHeight.
     */
    protected int[] fit(PagePart part, int maxWidth, int maxHeight) {
        int w = maxWidth;
        int h = part.baseWidth > 0 ? maxWidth * part.baseHeight / part.baseWidth : maxHeight;
        if (h > maxHeight) {
            h = maxHeight;
            w = part.baseHeight > 0 ? maxHeight * part.baseWidth / part.baseHeight : maxWidth;
        }
        return new int[]{Math.max(1, w), Math.max(1, h)};
    }

    /**
     * The w x h part at left, top of the page scaled to pageWidth x pageHeight, or null.
     */
    protected Bitmap render(PagePart part, int left, int top, int w, int h, int pageWidth, int pageHeight) {
        PdfDocument doc = part.getDocument();
        if (doc == null)
            return null;
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (!doc.renderTile(part.getPageNumber(), bm, left, top, w, h, pageWidth, pageHeight))
            return null;
        return bm;
    }
}
