/*
 * Paints the user-facing crossword overlay. The selected cell and the other cells of its current
 * word are shaded, and an arrow in the neighbouring cell shows the entry direction. Editable cells
 * show their content as centred text. Crosswords that are not selected get a rounded badge at
 * their centre, with localized text loaded once in the constructor. The selection arrives through
 * setSelection, and highlighting is skipped while InteractiveManager reports the crossword type as
 * enabled.
 */
package com.obnomex.pdf.interactive.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.crossword.Crossword;

import pdf.reader.res.Strings;

import java.util.List;

public class OverlayPainter{
    protected Paint selectedCellPaint;
    protected Paint relatedCellPaint;
    protected Paint cellFillPaint;
    protected Paint hintPaint;
    protected Paint badgePaint;
    protected Paint badgeTextPaint;
    protected String badgeText;
    /**
     * Reused for every badge and overwritten before each draw.
     */
    protected RectF boundsRect = new RectF();

    protected Crossword.Cell selectedCell;
    protected Crossword.Direction selectedDirection;

    public OverlayPainter(Context context) {
        this.selectedCellPaint = new Paint();
        this.selectedCellPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.selectedCellPaint.setColor(0x4d00ffff);
        this.relatedCellPaint = new Paint();
        this.relatedCellPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.relatedCellPaint.setColor(0x1a000000);
        this.cellFillPaint = new Paint();
        this.cellFillPaint.setColor(0xff000000);
        this.cellFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.cellFillPaint.setTextAlign(Paint.Align.CENTER);
        this.cellFillPaint.setAntiAlias(true);

        this.hintPaint = new Paint();
        this.hintPaint.setColor(0xff000000);
        this.hintPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.hintPaint.setTextAlign(Paint.Align.CENTER);
        this.hintPaint.setAntiAlias(true);
        Typeface typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        this.hintPaint.setTypeface(typeface);

        this.badgePaint = new Paint();
        this.badgePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.badgePaint.setColor(0x80000000);
        this.badgePaint.setAntiAlias(true);
        this.badgeTextPaint = new Paint();
        this.badgeTextPaint.setColor(0xffffffff);
        this.badgeTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.badgeTextPaint.setTextAlign(Paint.Align.CENTER);
        this.badgeTextPaint.setAntiAlias(true);

        this.badgeText = context.getText(Strings.BADGE_TEXT).toString();
    }

    protected void drawCrossword(Canvas canvas, InteractiveObject obj) {
        if (obj.getType() != InteractiveObject.ObjectType.CROSSWORD)
            throw new IllegalArgumentException();
        canvas.save();

        Crossword.Cell[][] cells = ((Crossword)obj).getCells();
        int cellsWidth = 0, cellsCount = 0;
        for (int i=0; i!=cells.length; i++) {
            for (int j=0; j!=cells[i].length; j++) {
                // When the manager has the crossword type enabled, selection and word shading are
                // skipped. Cell contents are still drawn.
                boolean motionActive = InteractiveManager.getInstance().isTypeEnabled(InteractiveObject.ObjectType.CROSSWORD);
                Crossword.Cell cell = cells[i][j];
                if (cell != null) {
                    cellsWidth += cell.getPixelWidth();
                    ++cellsCount;
                    // Shading is drawn before the cell's content text, so the letter stays on top
                    // of it.
                    if (cell == selectedCell && !motionActive) {
                        canvas.drawRect(cell.getPixelLeft(), cell.getPixelTop(), cell.getPixelRight(), cell.getPixelBottom(), selectedCellPaint);

                        // The arrow goes into the next cell in the selected direction, sized at
                        // 80% of that cell's height. With no such neighbour, no arrow is drawn.
                        if (selectedDirection == Crossword.Direction.HORIZONTAL && cell.getRightCell() != null) {
                            hintPaint.setTextSize(cell.getRightCell().getPixelHeight()*0.8f);
                            // The baseline sits 0.16 × text size below the centre. For a
                            // 50-pixel-high cell, the size is 40 and the baseline is 6.4 pixels
                            // below centre. The down arrow uses 0.3 instead.
                            canvas.drawText("⇨",
                                cell.getRightCell().getCenterX(),
                                cell.getRightCell().getCenterY() + hintPaint.getTextSize()*0.16f,
                                hintPaint);
                        } else if (selectedDirection == Crossword.Direction.VERTICAL && cell.getDownCell() != null) {
                            hintPaint.setTextSize(cell.getDownCell().getPixelHeight()*0.8f);
                            canvas.drawText("⇩",
                                cell.getDownCell().getCenterX(),
                                cell.getDownCell().getCenterY() + hintPaint.getTextSize()*0.3f,
                                hintPaint);
                        }
                    } else if (selectedCell != null && !motionActive && selectedCell.indexInCurrentWord(cell) >= 0) {
                        canvas.drawRect(cell.getPixelLeft(), cell.getPixelTop(), cell.getPixelRight(), cell.getPixelBottom(), relatedCellPaint);
                    }
                    switch (cell.getState()) {
                        case INVALID:
                            cellFillPaint.setColor(0x99ff0000);
                            break;
                        case NON_EDITABLE:
                            cellFillPaint.setColor(0x99ffff00);
                            break;
                        case EDITABLE:
                            // cellFillPaint is shared, so black is set again here after earlier
                            // cells may have changed it. A null content draws no text.
                            cellFillPaint.setColor(0xff000000);
                            cellFillPaint.setTextSize(cell.getPixelHeight()*0.8f);
                            if (cell.getContent() != null) {
                                canvas.drawText(cell.getContent(),
                                    cell.getCenterX(), cell.getCenterY() + cellFillPaint.getTextSize()*0.4f,
                                    cellFillPaint);
                            }
                            break;
                    }
                }
            }
        }
        if (!obj.isSelected()) {
            // Integer division. For four cells of widths 30, 30, 32 and 32, the average is 124/4 =
            // 31. That gives a 186×62 badge, corner radius 31 and text size (31>>1)+(31>>2) = 15+7
            // = 22.
            int avgCellWidth = cellsWidth/cellsCount;
            int w = avgCellWidth*6, h = avgCellWidth*2;
            // Halving w and h with >>1 centres the badge on the object's centre point.
            int left = obj.getCenterX() - (w>>1), top = obj.getCenterY() - (h>>1);
            boundsRect.set(left, top, left+w, top+h);
            badgeTextPaint.setTextSize((avgCellWidth>>1)+(avgCellWidth>>2));
            canvas.drawRoundRect(boundsRect, avgCellWidth, avgCellWidth, badgePaint);
            canvas.drawText(badgeText,
                obj.getCenterX(),
                obj.getCenterY() + badgeTextPaint.getTextSize() * 0.4f,
                badgeTextPaint);
        }
        canvas.restore();
    }

    /**
     * Objects are processed in list order, and only crossword-typed objects are painted.
     */
    public void drawAll(Canvas canvas, List<InteractiveObject> objects) {
        int c = 0;
        for (InteractiveObject obj: objects) {
            switch (obj.getType()) {
                case CROSSWORD:
                    drawCrossword(canvas, obj);
                    break;
                case BOX:
                    String caption = "BOX-" + Integer.toString(c++);
                    break;
            }
        }
    }

    /**
     * Stores the references only. The change shows on the next drawAll.
     */
    public void setSelection(Crossword.Cell selectedCell, Crossword.Direction selectedDirection) {
        this.selectedCell = selectedCell;
        this.selectedDirection = selectedDirection;
    }
}
