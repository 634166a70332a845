/*
 * Services that pages need from the hosting view: per-page highlight media, selection clearing,
 * the tile manager, lock, animation and zoom state, zoom reset, and the current and next page.
 */
package com.obnomex.pdf.engine;

import com.obnomex.p4p.media.MediaManifest.Media;

import java.util.List;

public interface PdfViewHost {
    boolean hasHighlights(List<Media> addition);

    boolean addHighlight(List<Media> addition, String page);

    void clearSelection();

    TileManager getTileManager();

    boolean isLocked();

    List<Media> getHighlights(int page);

    PdfViewPage getCurrentPage();

    boolean isAnimating();

    PdfViewPage getNextPage();

    boolean isFirstPage();

    boolean isZoomed();

    void resetZoom();
}
