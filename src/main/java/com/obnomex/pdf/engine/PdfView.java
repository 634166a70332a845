package com.obnomex.pdf.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import com.obnomex.p4p.media.MediaManifest.Media;
import com.obnomex.pdf.PageListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.TileManager.Tile;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one spread (PdfViewPage) fitted into the view, with pinch and double-tap zoom, panning
 * and flinging while zoomed, taps on media and galleries. Bitmaps come from the reader's
 * TileManager; the view redraws when a tile it asked for is ready.
 */
public class PdfView extends View implements PdfViewHost, PageListener {
    protected static final float MAX_ZOOM = 4f;
    protected static final float DOUBLE_TAP_ZOOM = 2.5f;

    public List<GalleryRect> galleryRects = new ArrayList<GalleryRect>();

    protected PdfViewPage page;
    protected float zoom = 1;
    protected float offsetX, offsetY;
    protected int layoutWidth, layoutHeight;
    protected boolean dragging = false;
    protected boolean paused = false;
    protected final Rect canvasRect = new Rect();
    protected final List<Media> extraHighlights = new ArrayList<Media>();

    protected GestureDetector gestureDetector;
    protected ScaleGestureDetector scaleDetector;
    protected OverScroller scroller;

    public PdfView(Context context) {
        super(context);
        init(context);
    }

    public PdfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new Gestures());
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /**
     * Drops the screen-wide gallery overlay.
     */
    public static void clearOverlayView() {
        GalleryRect.setInstance(null);
    }

    public void setPage(PdfViewPage page) {
        this.page = page;
        layoutWidth = layoutHeight = 0;
        galleryRects.clear();
        invalidate();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused)
            invalidate();
    }

    @Override
    public TileManager getTileManager() {
        return PdfReaderActivity.getInstance() == null ? null : PdfReaderActivity.getInstance().getPageRenderer();
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean isFlinging() {
        return !scroller.isFinished();
    }

    public Rect getCanvasRect() {
        return canvasRect;
    }

    public List<Media> getAnnotationsForPage(int pageNumber) {
        return getHighlights(pageNumber);
    }

    public void addGalleryRect(GalleryRect rect) {
        galleryRects.add(rect);
    }

    public void drawAnnotation(Canvas canvas, Media media, RectF bounds, float zoom) {
        if (PdfReaderActivity.getInstance() != null)
            PdfReaderActivity.getInstance().drawContentOverlay(canvas, media, bounds, zoom);
    }

    /* PdfViewHost */

    @Override
    public boolean hasHighlights(List<Media> addition) {
        return extraHighlights.containsAll(addition);
    }

    @Override
    public boolean addHighlight(List<Media> addition, String page) {
        boolean changed = false;
        for (Media m : addition)
            if (!extraHighlights.contains(m))
                changed |= extraHighlights.add(m);
        if (changed)
            postInvalidate();
        return changed;
    }

    @Override
    public void clearSelection() {
        extraHighlights.clear();
        postInvalidate();
    }

    @Override
    public boolean isLocked() {
        return page == null;
    }

    /**
     * The media of a raw page from the manifest, plus the highlights added to this view.
     */
    @Override
    public List<Media> getHighlights(int rawPage) {
        List<Media> media = PdfReaderActivity.getInstance() == null ? null : PdfReaderActivity.getInstance().getContentAt(rawPage);
        if (extraHighlights.isEmpty())
            return media;
        List<Media> all = media == null ? new ArrayList<Media>() : new ArrayList<Media>(media);
        all.addAll(extraHighlights);
        return all;
    }

    @Override
    public PdfViewPage getCurrentPage() {
        return PdfReaderActivity.getInstance() == null ? null : PdfReaderActivity.getInstance().getCurrentSpread();
    }

    @Override
    public boolean isAnimating() {
        return !scroller.isFinished();
    }

    @Override
    public PdfViewPage getNextPage() {
        return page;
    }

    @Override
    public boolean isFirstPage() {
        return page != null && page.getLogicalPages()[0] == 0;
    }

    @Override
    public boolean isZoomed() {
        return zoom > 1;
    }

    @Override
    public void resetZoom() {
        scroller.forceFinished(true);
        zoom = 1;
        layoutWidth = layoutHeight = 0;
        invalidate();
    }

    /* PageListener */

    @Override
    public void onPageUpdated(Tile tile, boolean partialAccepted) {
        postInvalidate();
    }

    /* layout and drawing */

    /**
     * Fits the spread into the view: by height, or by width when it would be too wide.
     */
    protected void layoutPage() {
        if (page == null || (layoutWidth == getWidth() && layoutHeight == getHeight()))
            return;
        layoutWidth = getWidth();
        layoutHeight = getHeight();
        if (page.layoutForHeight(layoutHeight) > layoutWidth)
            page.layoutForWidth(layoutWidth, false);
        page.setZoom(zoom, true);
        clampOffset();
    }

    protected void clampOffset() {
        if (page == null)
            return;
        float w = page.getBoundsF().width() * zoom;
        float h = page.getBoundsF().height() * zoom;
        offsetX = w <= getWidth() ? (getWidth() - w) / 2 : Math.max(getWidth() - w, Math.min(0, offsetX));
        offsetY = h <= getHeight() ? (getHeight() - h) / 2 : Math.max(getHeight() - h, Math.min(0, offsetY));
    }

    protected void zoomTo(float newZoom, float focusX, float focusY) {
        if (page == null)
            return;
        newZoom = Math.max(1, Math.min(MAX_ZOOM, newZoom));
        offsetX = focusX - (focusX - offsetX) * newZoom / zoom;
        offsetY = focusY - (focusY - offsetY) * newZoom / zoom;
        zoom = newZoom;
        page.setZoom(zoom, true);
        clampOffset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvasRect.set(0, 0, getWidth(), getHeight());
        if (page == null || getWidth() == 0 || getHeight() == 0)
            return;
        layoutPage();
        page.setZoom(zoom, true);
        boolean redraw = false;
        canvas.save();
        canvas.translate(offsetX, offsetY);
        page.draw(canvas, this, !paused, false);
        for (int i = 0; i < galleryRects.size(); i++) {
            GalleryRect g = galleryRects.get(i);
            if (!g.isOverlay() && g.draw(canvas, this))
                redraw = true;
        }
        canvas.restore();
        if (redraw)
            postInvalidateDelayed(16);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            offsetX = scroller.getCurrX();
            offsetY = scroller.getCurrY();
            clampOffset();
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            for (GalleryRect g : galleryRects)
                g.endScroll();
            invalidate();
        }
        // While zoomed the view keeps the gestures; otherwise the pager may take swipes
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(isZoomed() || scaleDetector.isInProgress());
        return true;
    }

    protected GalleryRect findGallery(MotionEvent e) {
        for (GalleryRect g : galleryRects)
            if (g.hitTest(-offsetX, -offsetY, e))
                return g;
        return null;
    }

    protected class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            for (GalleryRect g : galleryRects)
                if (g.onScroll(-offsetX, -offsetY, e1 == null ? e2 : e1, e2, dx, dy)) {
                    invalidate();
                    return true;
                }
            if (!isZoomed())
                return false;
            dragging = true;
            offsetX -= dx;
            offsetY -= dy;
            clampOffset();
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            for (GalleryRect g : galleryRects)
                if (g.onFlingPage(-offsetX, -offsetY, e1 == null ? e2 : e1, e2, vx, vy)) {
                    invalidate();
                    return true;
                }
            if (!isZoomed() || page == null)
                return false;
            int w = (int) (page.getBoundsF().width() * zoom), h = (int) (page.getBoundsF().height() * zoom);
            scroller.fling((int) offsetX, (int) offsetY, (int) vx, (int) vy, Math.min(0, getWidth() - w), 0, Math.min(0, getHeight() - h), 0);
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (isZoomed())
                zoomTo(1, e.getX(), e.getY());
            else
                zoomTo(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            PdfReaderActivity reader = PdfReaderActivity.getInstance();
            if (reader != null)
                reader.onLongPress(PdfView.this);
        }

        /**
         * A tap on media opens it; any other tap goes to the reader, which shows or hides its
         * overlay unless it handles the tap itself.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            PdfReaderActivity reader = PdfReaderActivity.getInstance();
            if (reader == null || page == null)
                return false;
            if (findGallery(e) != null)
                return true;
            List<Media> hits = page.getHits(PdfView.this, e.getX() - offsetX, e.getY() - offsetY);
            if (!hits.isEmpty() && reader.onContentClicked(hits))
                return true;
            if (reader.onViewClicked(PdfView.this))
                return true;
            if (reader.isOverlayVisible())
                reader.hideOverlay();
            else
                reader.onOverlayRequested();
            return true;
        }
    }
}
