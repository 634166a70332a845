/*
 * Paints a diagnostic view of detected crosswords onto an Android Canvas. Each non-null cell is
 * filled with a translucent colour chosen by its state, the crossword's scaled bounds are
 * outlined, and a caption is written near the top-left corner. drawAll walks a list of interactive
 * objects and paints only the crossword-typed ones, captioning each with a running counter and its
 * formatted crossword type. Both Paint fields are shared across calls, so their colour and text
 * size are set again before each use.
 */
package com.obnomex.pdf.interactive.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.crossword.Crossword;

import java.util.List;

public class CrosswordPainter {
    protected Paint strokePaint;
    protected Paint fillPaint;

    public CrosswordPainter() {
        this.strokePaint = new Paint();
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(3);
        this.fillPaint = new Paint();
        this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * The object's type must be CROSSWORD, or IllegalArgumentException is thrown before anything
     * is drawn. The save/restore pair returns the canvas state to what it was on entry.
     */
    protected void drawCrossword(Canvas canvas, InteractiveObject obj, String caption) {
        if (obj.getType() != InteractiveObject.ObjectType.CROSSWORD)
            throw new IllegalArgumentException();
        canvas.save();

        Crossword c = (Crossword)obj;
        Crossword.Cell[][] cells = c.getCells();
        for (int i=0; i!=cells.length; i++) {
            for (int j=0; j!=cells[i].length; j++) {
                Crossword.Cell cell = cells[i][j];
                if (cell != null) {
                    // A state outside these three cases keeps whatever colour fillPaint last had.
                    switch (cell.getState()) {
                        case INVALID:
                            fillPaint.setColor(0x99ff0000);
                            break;
                        case NON_EDITABLE:
                            fillPaint.setColor(0x99ffff00);
                            break;
                        case EDITABLE:
                            fillPaint.setColor(0x9900ff00);
                            break;
                    }
                    canvas.drawRect(cell.getPixelLeft(), cell.getPixelTop(), cell.getPixelRight(), cell.getPixelBottom(), fillPaint);
                }
            }
        }
        this.strokePaint.setColor(0xff00ffff);
        canvas.drawRect(c.getScaledLeft(), c.getScaledTop(), c.getScaledRight(), c.getScaledBottom(), strokePaint);
        this.fillPaint.setColor(0xffff00ff);
        this.fillPaint.setTextSize(40);
        // The 40-pixel offset below the top edge matches the 40-pixel text size, so the text sits
        // just inside the outline and 20 pixels in from its left side.
        canvas.drawText(caption, c.getScaledLeft() + 20, c.getScaledTop() + 40, fillPaint);
        canvas.restore();
    }

    public void drawAll(Canvas canvas, List<InteractiveObject> objects) {
        int c = 0;
        for (InteractiveObject obj: objects) {
            switch (obj.getType()) {
                case CROSSWORD:
                    // The counter advances only for crosswords. For objects [BOX, CROSSWORD,
                    // CROSSWORD], the captions start with "0-" and "1-".
                    drawCrossword(canvas, obj, Integer.toString(c++) + "-" + Crossword.formatCrosswordType(((Crossword) obj).getCrosswordType()));
                    break;
            }
        }
    }
}
