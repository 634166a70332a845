/*
 * One page image within a spread. It keeps the page's base size, fits it to a width or height,
 * scales clip rectangles by zoom, and draws itself from TileManager tiles, followed by media
 * annotations and the selected search highlight. fitToWidth or fitToHeight must run before
 * setZoom, because setZoom copies or scales the bounds they set, and draw reads the clip
 * rectangles that setZoom leaves. The part works over either a whole PdfDocument or a
 * SplitPdfDocument, and getDocument resolves whichever one the constructor stored.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.media.Icon;
import com.obnomex.p4p.media.MediaManifest;
import com.obnomex.p4p.media.MediaManifest.Media;
import com.obnomex.p4p.media.MediaStore;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.TileManager.Tile;
import com.obnomex.pdf.engine.search.SearchResult;
import com.obnomex.pdf.engine.search.SearchResultsAdapter;

import java.util.List;

public class PagePart {
    protected PdfDocument document;
    protected SplitPdfDocument splitDocument;
    protected int pageNumber;
    protected Rect bounds = new Rect();
    protected RectF scaledBounds = new RectF();
    /**
     * The base sizes give the page's aspect ratio. width and height are the fitted integer layout,
     * and scaledWidth and scaledHeight are the same fit without truncation.
     */
    protected int baseWidth, baseHeight, width, height;
    protected float scaledWidth, scaledHeight, zoom = 1;
    protected int[] rawPages, logicalPages;
    protected boolean highRes = false;

    /**
     * The page area at the current zoom, with its origin at 0,0; it equals bounds when zoom is 1.
     */
    protected Rect clipRect = new Rect();
    protected RectF clipRectF = new RectF();

    protected Paint bitmapPaint = new Paint();
    protected Paint fastPaint = new Paint();
    protected Paint highlightPaint = new Paint();
    protected Rect canvasClip = new Rect();

    /**
     * Shared by all parts; it fills black-box media in solid gray.
     */
    protected static Paint grayPaint;

    static {
        grayPaint = new Paint();
        grayPaint.setColor(0xff888888);
        grayPaint.setStyle(Paint.Style.FILL);
    }

    public PagePart(PdfDocument document, int pageNumber, int baseWidth, int baseHeight) {
        this.document = document;
        this.pageNumber = pageNumber;
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
        // fastPaint does no filtering and is used in fastMode, while bitmapPaint filters scaled
        // bitmaps.
        fastPaint.setAntiAlias(false);
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setFilterBitmap(true);
    }

    public PagePart(SplitPdfDocument document, int pageNumber, int baseWidth, int baseHeight) {
        splitDocument = document;
        this.pageNumber = pageNumber;
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
        fastPaint.setAntiAlias(false);
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setFilterBitmap(true);
    }


    private void updateBounds() {
        scaledBounds.left = 0;
        scaledBounds.top = 0;
        scaledBounds.right = scaledWidth;
        scaledBounds.bottom = scaledHeight;
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = width;
        bounds.bottom = height;
    }

    public void setRawPages(int[] rawPages) {
        this.rawPages = rawPages;
    }

    public void setLogicalPages(int[] logicalPages) {
        this.logicalPages = logicalPages;
    }

    /**
     * The thumbnail and the fit-page tile are both requested on every call, before the visibility
     * check. Any exception ends drawing silently and leaves whatever was already painted.
     */
    public void draw(Canvas canvas, PdfView pdfView, boolean capturing, boolean force2Native, boolean fastMode) {
        try {
            TileManager tm = pdfView.getTileManager();
            Tile thumb = tm.requestThumb(pageNumber, pdfView);
            Tile full = tm.requestFitPage(pageNumber, force2Native, capturing, bounds.width(), bounds.height(), pdfView);
            canvas.getClipBounds(canvasClip);
            Paint paint = fastMode ? fastPaint : bitmapPaint;
            // intersect also shrinks canvasClip to the visible part of the page. When nothing is
            // visible, annotations and the search highlight are skipped as well.
            if (!canvasClip.intersect(clipRect))
                return;

            // Zoomed in while capturing in high resolution: a large tile for the visible region is
            // preferred over a stretched fit-page tile or thumbnail.
            if (capturing && zoom > 1 && highRes) {
                Tile large = tm.requestLargeTile(pageNumber, force2Native, capturing, clipRect.width(), clipRect.height(), canvasClip, pdfView);
                if (large != null && large.getBounds().contains(canvasClip)) {
                    // When the large tile does not yet cover the visible region, the fit-page
                    // tile, or else the thumbnail, is painted first as a backdrop.
                    if (!large.coversRect(canvasClip)) {
                        if (full != null && full.getBitmap() != null)
                            full.draw(canvas, clipRect, paint);
                        else if (thumb != null && thumb.getBitmap() != null)
                            thumb.draw(canvas, clipRect, paint);
                    }
                    large.draw(canvas, large.getBounds(), paint);
                } else {
                    // A large tile that does not contain the visible region is clamped to it and
                    // queued for rendering, but only while the view is neither dragging nor
                    // flinging. Meanwhile the fit-page tile or the thumbnail is stretched to
                    // clipRect.
                    if (large != null && !pdfView.isDragging() && !pdfView.isFlinging()) {
                        large.clampRect(canvasClip);
                        tm.enqueueTile(large);
                    }
                    if (full != null && full.getBitmap() != null)
                        full.draw(canvas, clipRect, paint);
                    else if (thumb != null && thumb.getBitmap() != null)
                        thumb.draw(canvas, clipRect, paint);
                }
            } else if (zoom > 1) {
                // Zoomed in without high resolution: the fit-page tile is used only when
                // capturing; otherwise the thumbnail is stretched to clipRect.
                if (capturing && full != null && full.getBitmap() != null)
                    full.draw(canvas, clipRect, paint);
                else if (thumb != null && thumb.getBitmap() != null)
                    thumb.draw(canvas, clipRect, paint);
            } else if (zoom == 1) {
                if (full != null && full.getBitmap() != null) {
                    // At zoom 1, a fit-page tile of another size, e.g. 500x700 against 600x840
                    // bounds, would be scaled, so a large tile of the exact size is tried first.
                    if (full.getBounds().width() != bounds.width() || full.getBounds().height() != bounds.height()) {
                        Tile large = tm.requestLargeTile(pageNumber, force2Native, capturing, bounds.width(), bounds.height(), canvasClip, pdfView);
                        if (large != null && large.isReady() && large.getBounds().contains(canvasClip)) {
                            large.draw(canvas, large.getBounds(), paint);
                        } else {
                            // Here queueing also requires the large tile to already have a bitmap,
                            // and the fit-page tile is drawn in the meantime.
                            if (large != null && large.getBitmap() != null && !pdfView.isDragging() && !pdfView.isFlinging()) {
                                large.clampRect(canvasClip);
                                tm.enqueueTile(large);
                            }
                            full.draw(canvas, bounds, paint);
                        }
                    } else {
                        full.draw(canvas, bounds, paint);
                    }
                } else if (thumb != null && thumb.getBitmap() != null) {
                    thumb.draw(canvas, bounds, paint);
                }
            }
            List<Media> hl = pdfView.getAnnotationsForPage(pageNumber);
            if (hl != null) {
                highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                highlightPaint.setAntiAlias(true);
                highlightPaint.setStrokeWidth(0);
                highlightPaint.setColor(0xff00ff00);
                highlightPaint.setAlpha(150);
                for (Media media : hl) {
                    // Media bounds are computed at the zoomed page size, shifted by the clip
                    // origin, then adjusted against the visible canvas clip.
                    RectF r = media.computeBounds(clipRectF.width(), clipRectF.height());
                    r.offset(clipRectF.left, clipRectF.top);
                    media.offsetBounds(r, canvasClip);
                    Icon icon = MediaStore.getInstance().getIcon(media.getMediaType(), true);
                    // Black boxes get a gray fill, other media get their icon if it draws,
                    // articles get nothing, and the rest get a placeholder bitmap at the top-left
                    // corner.
                    if (media instanceof MediaManifest.BlackBoxMedia) {
                        canvas.drawRect(r, grayPaint);
                    } else if (icon != null && icon.draw(canvas, r, zoom)) {
                        // no-op;
                    } else if (media instanceof MediaManifest.ArticleHtmlMedia || media instanceof MediaManifest.ArticleJsonMedia) {
                        // articles get no placeholder
                    } else {
                        Bitmap b = MediaStore.getInstance().getPlaceholder(app.res.drawable.Drawables.mediaPlaceholder);
                        if (b != null)
                            canvas.drawBitmap(b, r.left, r.top, null);
                    }
                    // register each gallery media once with the view
                    if (media instanceof MediaManifest.GalleryEmbeddedMedia) {
                        boolean found = false;
                        // Media are compared by identity, so redraws never add the same media
                        // object twice.
                        for (int i = 0; i < pdfView.galleryRects.size(); i++) {
                            if (pdfView.galleryRects.get(i).getSource() == media) {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                            pdfView.addGalleryRect(new GalleryRect(false, media));
                    }
                    pdfView.drawAnnotation(canvas, media, r, zoom);
                }
            }

            SearchResultsAdapter adapter = PdfReaderActivity.getInstance().getWrappedDocument();
            // The highlight is drawn only when the selected result belongs to this exact part
            // object.
            if (adapter != null && adapter.getSelectedResult() != null && adapter.getSelectedResult().getPage() == this) {
                SearchResult r = adapter.getSelectedResult();
                r.drawHighlight(canvas, clipRectF.width(), clipRectF.height(), clipRectF.left, clipRectF.top);
            }

        } catch (Exception ex) {
            //no-op
        }
    }

    /**
     * Integer math truncates: base 600x800 at height 1001 gives width 600600/800 = 750, while
     * scaledWidth stays 750.75.
     */
    public int fitToHeight(int height) {
        this.height = height;
        width = height * baseWidth / baseHeight;
        scaledHeight = height;
        scaledWidth = baseWidth * scaledHeight / baseHeight;
        updateBounds();
        return width;
    }

    /**
     * Mirrors fitToHeight: base 600x800 at width 601 gives height 801 and scaledHeight 801.33.
     */
    public int fitToWidth(int width) {
        this.width = width;
        height = width * baseHeight / baseWidth;
        scaledWidth = width;
        scaledHeight = baseHeight * scaledWidth / baseWidth;
        updateBounds();
        return height;
    }

    public int getHeight() {
        return height;
    }

    public Rect getBounds() {
        return bounds;
    }

    public RectF getScaledBounds() {
        return scaledBounds;
    }

    public int getWidth() {
        return width;
    }

    public float getScaledWidth() {
        return scaledWidth;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int[] getRawPages() {
        return rawPages;
    }

    public int[] getLogicalPages() {
        return logicalPages;
    }

    public PdfDocument getDocument() {
        // A split document resolves the PdfDocument that holds this page number.
        return document == null ? splitDocument.getCore(pageNumber) : document;
    }

    public Rect getClipRect() {
        return clipRect;
    }

    public RectF getClipRectF() {
        return clipRectF;
    }

    /**
     * Square pages, whose base sides are equal, count as landscape.
     */
    public boolean isLandscape() {
        return !isPortrait();
    }

    public boolean isPortrait() {
        return baseHeight > baseWidth;
    }

    /**
     * Zoom at or below 1 is clamped to 1. Example: scaled bounds of 750.75x1001 at zoom 2 give
     * clipRectF 1501.5x2002, and after floor clipRect's right edge is 1501.
     */
    public void setZoom(float zoom, boolean highRes) {
        this.highRes = highRes;
        this.zoom = zoom;
        if (zoom <= 1) {
            this.zoom = 1;
            clipRect.set(bounds);
            clipRectF.set(scaledBounds);
        } else {
            clipRectF.left = scaledBounds.left * zoom;
            clipRectF.top = scaledBounds.top * zoom;
            clipRectF.right = scaledBounds.right * zoom;
            clipRectF.bottom = scaledBounds.bottom * zoom;
            clipRect.left = (int) Math.floor(clipRectF.left);
            clipRect.top = (int) Math.floor(clipRectF.top);
            clipRect.right = (int) Math.floor(clipRectF.right);
            clipRect.bottom = (int) Math.floor(clipRectF.bottom);
        }
    }
}
