/*
 * Holds a run of PDF text with its box in page coordinates and draws a highlight over part of it,
 * scaled into a preview, taking characters as evenly wide across the box.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class PdfTextRect extends RectF{
	public String text;
	public int charOffset;
	public float pageWidth,pageHeight;

	public PdfTextRect(String text, int offset, float pageWidth, float pageHeight, float left, float top, float right, float bottom) {
		super();
		this.set(left, top, right, bottom);
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.text = text;
		this.charOffset = offset;
	}


	public void drawHighlight(Canvas canvas,Paint paint,int start,int end,float previewWidth,float previewHeight,float x,float y) {

		// A 1000x800 page in a 500x400 preview gives ratio 2, halving the box.
		float ratio = Math.min(pageHeight/ previewHeight, pageWidth/previewWidth);

		float l = (left*(1f/ratio))+x;
		float t = (top*(1f/ratio))+y;
		float r = (left*(1f/ratio))+x+((width()*(1f/ratio)));
		float b = (top*(1f/ratio))+y+((height()*(1f/ratio)));

		float w = ((r-l)/ text.length());

		// With 5 characters in a box 50 wide, each takes 10; start 1 and end 3 move the left edge
		// in by 10 and the right edge back by 20, covering characters 1 and 2.
		if(start > 0 && start < text.length())
			l+=w *start;
		if(end < text.length() &&  end > start)
			r+=w*(end-text.length());

		canvas.drawRect(l, t, r, b, paint);

	}

	/**
	 * Offset just past the run's last character.
	 */
	public int getEndIndex() {
		return charOffset+text.length();
	}

	@Override
	public String toString() {
		return "PdfTextRect [text=" + text + ", pageWidth=" + pageWidth + ", pageHeight=" + pageHeight + ", left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + "]";
	}

}
