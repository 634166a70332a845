/*
 * One displayed spread, built from either a single PagePart or a left and right pair. It tracks
 * the spread's zero-based logical page indices, one-based page numbers and raw page numbers. The
 * layout methods fit the parts to a height or width and combine their sizes into the spread
 * bounds; setZoom then passes the zoom to the parts and scales those bounds. Drawing and hit
 * testing both place the right part at the left part's zoomed clip width, so layout and setZoom
 * must run before them.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.media.MediaManifest;
import com.obnomex.p4p.media.MediaManifest.Media;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.overlay.InteractiveManager;
import com.obnomex.pdf.interactive.overlay.InteractiveManager.PageObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PdfViewPage {
    protected int pageWidth;
    protected int pageHeight;
    protected float pageWidthF;
    protected float pageHeightF;
    protected PagePart leftPart = null;
    protected PagePart rightPart = null;
    protected Rect bounds = new Rect();
    protected RectF boundsF = new RectF();
    /**
     * Zero-based logical indices; logicalPageNos holds the same pages counted from one.
     */
    private int[] logicalPages;
    private int[] logicalPageNos;
    private int[] rawPages;
    private boolean customPage = false;
    protected float zoom = 1;
    protected Rect zoomedBounds = new Rect();
    protected RectF zoomedBoundsF = new RectF();

    /**
     * A portrait part covers one logical page. A landscape part covers two, e.g. index 4 gives {4,
     * 5} and page numbers {5, 6}, yet it is still a single raw page.
     */
    public PdfViewPage(PagePart part, int logicalPageIdx) {
        leftPart = part;
        if (part.isPortrait()) {
            logicalPages = new int[]{logicalPageIdx};
            logicalPageNos = new int[]{logicalPageIdx + 1};
            rawPages = new int[]{leftPart.getPageNumber()};
        } else {
            logicalPages = new int[]{logicalPageIdx, logicalPageIdx + 1};
            logicalPageNos = new int[]{logicalPageIdx + 1, logicalPageIdx + 2};
            rawPages = new int[]{leftPart.getPageNumber()};
        }
        leftPart.setLogicalPages(logicalPageNos);
        leftPart.setRawPages(logicalPages);
    }

    /**
     * Only two portrait parts may be paired; anything else throws IllegalArgumentException. Each
     * part then receives its own one-element number arrays.
     */
    public PdfViewPage(PagePart left, PagePart right, int logicalPageIdx) {
        if (left.isLandscape() || right.isLandscape())
            throw new IllegalArgumentException();
        leftPart = left;
        rightPart = right;
        logicalPages = new int[]{logicalPageIdx, logicalPageIdx + 1};
        logicalPageNos = new int[]{logicalPageIdx + 1, logicalPageIdx + 2};
        rawPages = new int[]{left.getPageNumber(), rightPart.getPageNumber()};
        leftPart.setLogicalPages(new int[]{logicalPageNos[0]});
        rightPart.setLogicalPages(new int[]{logicalPageNos[1]});
        leftPart.setRawPages(new int[]{logicalPages[0]});
        rightPart.setRawPages(new int[]{logicalPages[1]});
    }

    /**
     * Each part is drawn before its interactive page objects, which are sized to that part's
     * zoomed clip so that they overlay it.
     */
    public void draw(Canvas canvas, PdfView pdfView, boolean capturing, boolean force2Native) {
        if (rightPart == null) {
            leftPart.draw(canvas, pdfView, capturing, capturing, force2Native);
            // draw interactive page objects
            PageObjects objects = InteractiveManager.getInstance().getPageObjects(leftPart.getPageNumber());
            if (objects != null) {
                objects.setSize(leftPart.getClipRect().width(), leftPart.getClipRect().height());
                objects.draw(canvas, pdfView, capturing, capturing, force2Native);
            }
        } else {
            // save and restore undo the translation below, so the caller's canvas state is left
            // unchanged.
            canvas.save();
            leftPart.draw(canvas, pdfView, capturing, capturing, force2Native);
            // draw interactive page objects
            PageObjects objects = InteractiveManager.getInstance().getPageObjects(leftPart.getPageNumber());
            if (objects != null) {
                objects.setSize(leftPart.getClipRect().width(), leftPart.getClipRect().height());
                objects.draw(canvas, pdfView, capturing, capturing, force2Native);
            }

            // Uses the left part's clipRect, which is already zoomed, so the right page sits flush
            // against the left page at any zoom.
            canvas.translate(leftPart.getClipRect().width(), 0);
            rightPart.draw(canvas, pdfView, capturing, capturing, force2Native);
            // draw interactive page objects
            objects = InteractiveManager.getInstance().getPageObjects(rightPart.getPageNumber());
            if (objects != null) {
                objects.setSize(rightPart.getClipRect().width(), rightPart.getClipRect().height());
                objects.draw(canvas, pdfView, capturing, capturing, force2Native);
            }
            canvas.restore();
        }
    }

    public int layoutForHeight(int pageHeight) {
        this.pageHeight = pageHeight;
        if (rightPart != null) {
            // Both parts share the height and their widths add, e.g. 750 + 760 = 1510; the float
            // bounds take the taller scaled height.
            pageWidth = leftPart.fitToHeight(pageHeight) + rightPart.fitToHeight(pageHeight);
            bounds.set(0, 0, pageWidth, this.pageHeight);
            boundsF.set(0, 0, leftPart.getScaledBounds().width() + rightPart.getScaledBounds().width(), Math.max(leftPart.getScaledBounds().height(), rightPart.getScaledBounds().height()));
        } else {
            pageWidth = leftPart.fitToHeight(pageHeight);
            bounds.set(leftPart.getBounds());
            boundsF.set(leftPart.getScaledBounds());
        }
        pageWidthF = boundsF.width();
        pageHeightF = boundsF.height();
        return pageWidth;
    }

    public int layoutForWidth(int pageWidth, boolean twoPageMode) {
        // A single landscape spread in two-page mode gets twice the width, e.g. 800 becomes 1600.
        if (leftPart.isLandscape() && twoPageMode)
            pageWidth *= 2;
        this.pageWidth = pageWidth;
        if (rightPart != null) {
            // Each half gets pageWidth >> 1, so an odd width such as 1601 gives parts 800 wide
            // while the bounds stay 1601. The height is that of the taller part.
            int width = pageWidth >> 1;
            pageHeight = Math.max(leftPart.fitToWidth(width), rightPart.fitToWidth(width));
            bounds.set(0, 0, this.pageWidth, pageHeight);
            boundsF.set(0, 0, leftPart.getScaledBounds().width() + rightPart.getScaledBounds().width(), Math.max(leftPart.getScaledBounds().height(), rightPart.getScaledBounds().height()));
        } else {
            pageHeight = leftPart.fitToWidth(pageWidth);
            boundsF.set(leftPart.getScaledBounds());
            bounds.set(leftPart.getBounds());
        }
        pageWidthF = boundsF.width();
        pageHeightF = boundsF.height();
        return pageHeight;
    }

    public RectF getBoundsF() {
        return boundsF;
    }

    public int[] getLogicalPages() {
        return logicalPages;
    }

    public int[] getLogicalPageNos() {
        return logicalPageNos;
    }

    /**
     * Example: logical pages {4, 5} give 6.
     */
    public int getNextPageNumber() {
        return getLogicalPages()[getLogicalPages().length - 1] + 1;
    }

    public PagePart getLeftPart() {
        return leftPart;
    }

    public PagePart getRightPart() {
        return rightPart;
    }

    public int[] getRawPages() {
        return rawPages;
    }

    /**
     * Divides by the left part's scaled width, after doubling for landscape. Example: 1500 on a
     * landscape part with scaled width 1500 is doubled to 3000 and gives 2.
     */
    public float scaleToPage(float scaleFactor) {
        if (leftPart.isLandscape())
            scaleFactor *= 2;
        return scaleFactor /= leftPart.getScaledWidth();
    }

    public List<InteractiveObject> getLinks(PdfViewHost pdfView, float x, float y) {
        getRawPages();
        List<InteractiveObject> res = new ArrayList<>();

        // The left page's objects are queried with false and the right page's with true, both with
        // the same unshifted coordinates.
        PageObjects objects = InteractiveManager.getInstance().getPageObjects(leftPart.getPageNumber());
        if (objects != null)
            res.addAll(objects.findCrosswordsAt(x, y, false));

        if (rightPart == null)
            return res;
        objects = InteractiveManager.getInstance().getPageObjects(rightPart.getPageNumber());
        if (objects != null)
            res.addAll(objects.findCrosswordsAt(x, y, true));
        return res;
    }

    public List<Media> getHits(PdfViewHost pdfView, float x, float y) {
        int[] rawPages = getRawPages();
        List<Media> hl;
        List<Media> available = new ArrayList<>();

        // Highlights of the first raw page are tested at the given coordinates. A second raw page
        // exists only for a paired spread.
        hl = pdfView.getHighlights(rawPages[0]);
        if (hl != null) {
            for (int i = 0; i < hl.size(); i++) {
                Media media = hl.get(i);
                if (media.getBounds().contains(x, y))
                    available.add(media);
            }
        }
        hl = rawPages.length > 1 ? pdfView.getHighlights(rawPages[1]) : null;
        if (hl != null) {
            for (int i = 0; i < hl.size(); i++) {
                Media media = hl.get(i);
                // Shifts x by the left part's zoomed float width; e.g. with a width of 750, x 900
                // tests 150 on the right page.
                if (media.getBounds().contains(x - leftPart.getClipRectF().width(), y))
                    available.add(media);
            }
        }
        if (available.isEmpty())
            return available;
        // Hits are ordered by MediaManifest.BY_AREA.
        Collections.sort(available, MediaManifest.BY_AREA);
        return available;
    }

    public boolean isBefore(PdfViewPage pdfViewPage) {
        // True only when this spread ends before the other one starts, e.g. {2, 3} is before {4,
        // 5}.
        return logicalPages[logicalPages.length - 1] < pdfViewPage.logicalPages[0];
    }

    public boolean isCustomPage() {
        return customPage;
    }

    public void setZoom(float zoom, boolean highRes) {
        this.zoom = zoom;
        if (leftPart != null)
            leftPart.setZoom(zoom, highRes);
        if (rightPart != null)
            rightPart.setZoom(zoom, highRes);
        // Unlike in PagePart, the stored zoom is not clamped, but at or below 1 the unscaled
        // bounds are copied. Above 1 the casts truncate: e.g. a right edge of 755.3 at zoom 2
        // gives 1510.6, stored as 1510.
        if (this.zoom <= 1) {
            zoomedBounds.set(bounds);
            zoomedBoundsF.set(boundsF);
        } else {
            zoomedBoundsF.left = boundsF.left * zoom;
            zoomedBoundsF.top = boundsF.top * zoom;
            zoomedBoundsF.right = boundsF.right * zoom;
            zoomedBoundsF.bottom = boundsF.bottom * zoom;
            zoomedBounds.left = (int) zoomedBoundsF.left;
            zoomedBounds.top = (int) zoomedBoundsF.top;
            zoomedBounds.right = (int) zoomedBoundsF.right;
            zoomedBounds.bottom = (int) zoomedBoundsF.bottom;
        }

    }

    @Override
    public String toString() {
        return "PdfViewPage [mIsCustomPage=" + customPage + ", mLogicalPageIdx=" + Arrays.toString(logicalPages) + ", mLogicalPageNo=" + Arrays.toString(logicalPageNos) + ", mRawPageIdx=" + Arrays.toString(rawPages) + "]";
    }
}
