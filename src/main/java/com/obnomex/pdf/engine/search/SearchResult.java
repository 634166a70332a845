package com.obnomex.pdf.engine.search;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obnomex.pdf.engine.PagePart;
import com.obnomex.pdf.engine.PdfTextRect;

/**
 * One hit: the word found on a page, with its place on the page.
 */
public class SearchResult {
    protected static Paint highlightPaint;

    static {
        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(0x66ffcc00);
    }

    protected final PagePart page;
    protected final PdfTextRect rect;
    protected final int start, end;

    /**
     * start and end mark the matching characters inside the word.
     */
    public SearchResult(PagePart page, PdfTextRect rect, int start, int end) {
        this.page = page;
        this.rect = rect;
        this.start = start;
        this.end = end;
    }

    public PagePart getPage() {
        return page;
    }

    public PdfTextRect getRect() {
        return rect;
    }

    /**
     * Draws the hit on a page shown at width x height with its top left corner at x, y.
     */
    public void drawHighlight(Canvas canvas, float width, float height, float x, float y) {
        rect.drawHighlight(canvas, highlightPaint, start, end, width, height, x, y);
    }

    @Override
    public String toString() {
        return rect.text;
    }
}
