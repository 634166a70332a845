package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.SearchProvider;

import java.io.File;

/**
 * Page source used by the engine; getPart indexes into the same parts returned by getParts.
 */
public interface PdfDocument extends SearchProvider {
    String getPath();

    boolean isReady();

    int getPageCount();

    void setCurrentPage(int i);

    /**
     * Fills target with the tileWidth x tileHeight region at targetLeft/targetTop of page i scaled
     * to pageWidth x pageHeight.
     */
    boolean renderTile(int i, Bitmap target, int targetLeft, int targetTop, int tileWidth, int tileHeight, int pageWidth, int pageHeight);

    PagePart getPart(int idx);

    PagePart[] getParts();

    void setCacheEnabled(boolean value);

    File getCacheDir();

}
