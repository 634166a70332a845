/*
 * Draws a horizontally paged strip of page images, one per media file, either inside the media's
 * own bounds or as a dimmed full-canvas overlay. Scroll and fling gestures become a scroll offset
 * that eases toward the selected page. setSource fills parallel per-file arrays. draw reads those
 * arrays, requests each visible page image from the view's TileManager and fits it into this
 * rectangle; in overlay mode it also stacks a rendered caption under the image. Each draw call
 * moves scrollX one step toward targetScroll and reports whether another frame is needed.
 */
package com.obnomex.pdf.engine;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obnomex.p4p.media.MediaManifest.GalleryMedia;
import com.obnomex.p4p.media.MediaManifest.Media;
import com.obnomex.p4p.media.MediaManifest.PhotoMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.TextBitmapRenderer;

import java.io.File;

import reader.app.res.Dimens;

@SuppressLint("ParcelCreator")
public class GalleryRect extends RectF {

	static Paint defaultPaint = new Paint();

	private boolean overlay;
	private static Paint paint;
	private Media source;

	private File[] files = new File[0];
	/**
	 * Caption bitmaps rendered from paths, one slot per file; a null slot is filled on demand by
	 * loadBitmap.
	 */
	private Bitmap[] bitmaps = null;
	private String[] paths = new String[0];
	private String[] secondaryPaths = new String[0];
	private Bitmap cornerBitmap;
	private Bitmap[] dotBitmaps;

	/**
	 * Scratch rectangles reused for every page drawn: pageRect is the image destination,
	 * highlightRect the caption destination, sourceRect the combined image-plus-caption size.
	 */
	private RectF pageRect = new RectF();
	private RectF highlightRect = new RectF();
	private RectF sourceRect = new RectF();
	private Rect srcRect = new Rect();
	private int margin;
	private int topPadding;
	private int bottomPadding;
	/**
	 * Page n starts at n times the width; targetScroll is where scrollX eases to while the user is
	 * not dragging.
	 */
	private float scrollX = 0;
	private float targetScroll;
	private int lastCanvasWidth,lastCanvasHeight;

	private int currentIndex = 0;

	/**
	 * Set by onScroll and cleared only by endScroll; while true, draw does not ease scrollX.
	 */
	private boolean userScrolling = false;
	private static GalleryRect current;
	private boolean firstDraw = true;

	Matrix matrix = new Matrix();
	
	/**
	 * Needs a live PdfReaderActivity instance for dimensions and placeholder bitmaps; the gallery
	 * starts on its first file.
	 */
	public GalleryRect(boolean overlay,Media source) {
		this.overlay = overlay;
		this.setSource(source);
		

		margin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(Dimens.galleryMargin);
		topPadding = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(Dimens.galleryTopPadding);
		bottomPadding = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(Dimens.galleryBottomPadding);
		cornerBitmap  = PdfReaderActivity.getInstance().getPlaceholderBitmap(source);
		dotBitmaps    = PdfReaderActivity.getInstance().getPlaceholderBitmaps(source);
	}

	public GalleryRect(boolean overlay,Media source,int currentIndex) {
		this.overlay = overlay;
		this.setSource(source);
		// Checked after setSource so the bound is the real file count; an out-of-range index
		// leaves the gallery on the first file.
		if(currentIndex >= 0 && currentIndex < files.length)
			this.currentIndex = currentIndex;

		margin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(Dimens.galleryMargin);
		topPadding = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(Dimens.galleryTopPadding);
		bottomPadding = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(Dimens.galleryBottomPadding);
		cornerBitmap  = PdfReaderActivity.getInstance().getPlaceholderBitmap(source);
		dotBitmaps    = PdfReaderActivity.getInstance().getPlaceholderBitmaps(source);
	}

	public static GalleryRect getInstance(){
		return current;
	}

	/**
	 * Renders the caption for one file once, at the given page width, and reuses it even if the
	 * width later changes, until recycleBitmaps clears it. A file with no caption text yields
	 * null.
	 */
	private Bitmap loadBitmap(int which, RectF pageBounds){
		if(bitmaps[which] == null && paths[which] != null){
			TextBitmapRenderer imageLoader = PdfReaderActivity.getInstance().getImageLoader(source);
			imageLoader.setWidth((int)pageBounds.width());
			bitmaps[which] = imageLoader.renderText(paths[which]);
		}
		return bitmaps[which];
	}
	
	// index of the page nearest to the current scroll position
	private int getPageIndex(){
		// With width 101 the page size is 100, so scrollX 160 gives index 1 and remainder 60,
		// which exceeds 50 and rounds to 2. A negative scroll truncates toward zero and gives 0.
		int scroll = (int)scrollX;
		int pageWidth = (int)width() - 1;
		int index = scroll / pageWidth;
		return scroll % pageWidth > pageWidth >> 1 ? index + 1 : index;
	}
	
	/**
	 * Allows half a page of overscroll past the last page: with width 400 and three files the
	 * limit is 800 + 200 = 1000, and getMinScroll gives -200 before the first.
	 */
	private float getMaxScroll(){
		return (width() *(files.length - 1)) + width() * 0.5F;
	}
	private float getMinScroll(){
		return width() * -0.5F;
	}
	
	private float getPageScroll(){
		return width() * currentIndex;
	}

	public static void setInstance(GalleryRect rect) {
		GalleryRect.current = rect;
	}

	/**
	 * Scales the bitmap to fit with its aspect kept, centres it, then shifts it right by index
	 * pages. For a 400x300 rect and an 800x400 bitmap, the bitmap is wider, so pageRect is 400x200
	 * and sits 50 below the top.
	 */
	protected void fitBitmap(int index, Bitmap bmp){

		if((float)bmp.getWidth()/ bmp.getHeight()> width()/ height())
			pageRect.set(left,top,left+width(),top+ bmp.getHeight()*width()/ bmp.getWidth());
		else
			pageRect.set(left,top,left+ bmp.getWidth()*height()/ bmp.getHeight(),top+ height());

		float yDif = (height()- pageRect.height())/2;
		float xDif = Math.abs(pageRect.width()-width())/2;

		pageRect.offset(index*width() +xDif-0.5f, yDif-0.5f);
	}

	/**
	 * Stacks the caption under the image, scaled to the image's width, and fits the pair as one
	 * block. It then splits the block: pageRect keeps the image part and highlightRect the
	 * caption. With an 800x600 image and a 400x100 caption, splitYOffset is 200 and the block is
	 * 800x800. In a 400x300 rect the block becomes 300x300 and the split falls 225 down.
	 */
	protected void layoutSplit(int index, Bitmap srcBmp, Bitmap cropBmp){

		int splitYOffset = srcBmp.getWidth() * cropBmp.getHeight() / cropBmp.getWidth();

		sourceRect.set(0,0,srcBmp.getWidth(), srcBmp.getHeight()+splitYOffset);
		if(sourceRect.width()/ sourceRect.height()>width()/ height())
			pageRect.set(left,top,left+width(),top+ sourceRect.height()*width()/sourceRect.width());
		else
			pageRect.set(left,top,left+ sourceRect.width()*height()/sourceRect.height(),top+ height());

		float yDif = (height()- pageRect.height())/2;
		float xDif = Math.abs(pageRect.width()-width())/2;

		pageRect.offset(index*width() +xDif-0.5f, yDif-0.5f);

		highlightRect.set(pageRect);
		highlightRect.top += pageRect.height() * srcBmp.getHeight() / (srcBmp.getHeight()+splitYOffset);
		pageRect.bottom = highlightRect.top;

	}

	/**
	 * Each slot is cleared before recycling so loadBitmap renders it afresh on the next draw; any
	 * error while recycling is ignored.
	 */
	public void recycleBitmaps(){
		try {
			if(bitmaps != null)
				for (int i = 0; i < bitmaps.length; i++) {
					if (bitmaps[i] != null) {
						Bitmap recycle = bitmaps[i];
						bitmaps[i] = null;
						recycle.recycle();
					}
				}

		}catch (Throwable t){

		}
	}
	/**
	 * Returns true while scrollX has not reached targetScroll, so the caller can schedule another
	 * frame. The rectangle is reset to its drawing area on every call before anything is laid out.
	 */
	public boolean draw(Canvas canvas, PdfView v) {
		boolean redraw = true;
		canvas.save();

		boolean sizeChange = lastCanvasWidth!=canvas.getWidth() || lastCanvasHeight!=canvas.getHeight();

		if(overlay){
			canvas.clipRect(0,0,canvas.getWidth(),canvas.getHeight());
			// The overlay covers the whole clip area less the paddings; the bottom padding strip
			// is where the page dots go.
			this.set(canvas.getClipBounds());
			this.top+=topPadding;
			this.bottom-=bottomPadding;
			canvas.drawARGB(100, 0, 0, 0);
		}else{
			// Compared before set, so it detects that the media bounds changed size.
			sizeChange = source.getBounds().width()!=this.width() || source.getBounds().height()!=this.height();
			this.set(source.getBounds());
			canvas.clipRect(this);
		}

		lastCanvasWidth = canvas.getWidth();
		lastCanvasHeight = canvas.getHeight();

		// The first scroll position needs the width, which is known only once the rectangle has
		// been set above.
		if(firstDraw){ 
			firstDraw = false;
			scrollX = getPageScroll();
			targetScroll = getPageScroll();
		}

		// No files draws nothing; a single file is drawn unscrolled at offset zero.
		if(files == null || files.length == 0){
		}else if(files.length == 1){
			 
			TileManager.Tile tile = 
					v.getTileManager().requestFileTile(files[0],source.getManifestPage(),v.getCanvasRect().width(), v.getCanvasRect().height(),v);
			if(tile != null){
				// fitBitmap must run before loadBitmap, because loadBitmap reads pageRect's width
				// as the caption width.
				fitBitmap(0, tile.getBitmap());
				Bitmap bmp = loadBitmap(0, pageRect);

				if(bmp != null && overlay){
					// layoutSplit shrinks pageRect to the image part, so the corner badge lands at
					// the image's top right rather than the caption's.
					layoutSplit(0, tile.getBitmap(), bmp);
					canvas.drawBitmap(tile.getBitmap(), tile.getSrcRect(), pageRect, paint);

					srcRect.set(0,0,bmp.getWidth(),bmp.getHeight());
					canvas.drawBitmap(bmp, srcRect, highlightRect, paint);
				}else {
					canvas.drawBitmap(tile.getBitmap(), tile.getSrcRect(), pageRect, paint);
				}
				if(overlay)
					canvas.drawBitmap(cornerBitmap, pageRect.right-margin-cornerBitmap.getWidth(), pageRect.top+margin, paint);
			}
			
		}else{
			canvas.save();
			// Clamped because overscroll past either end can round to an index outside the files.
			int i = getPageIndex();
			if(i >= files.length)
				i = files.length-1;

			if(i < 0)
				i = 0;

			targetScroll= getPageScroll();

			// After a resize the old offset no longer matches page positions, so the offset jumps
			// instead of easing.
			if (sizeChange)
				scrollX = targetScroll;

			canvas.translate(-scrollX,0);

			// Neighbours are drawn so they slide into view during a drag; the nearest page is
			// drawn last, on top.
			if(i > 0){
				int pre = i - 1;
				TileManager.Tile tile =
						v.getTileManager().requestFileTile(files[pre],source.getManifestPage(),v.getCanvasRect().width(), v.getCanvasRect().height(),v);

				if(tile != null){
					fitBitmap(pre, tile.getBitmap());
					Bitmap bmp = loadBitmap(pre, pageRect);
					if(bmp != null && overlay) {
						layoutSplit(pre, tile.getBitmap(), bmp);
						canvas.drawBitmap(tile.getBitmap(), tile.getSrcRect(), pageRect, paint);
						srcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
						canvas.drawBitmap(bmp, srcRect, highlightRect, paint);
					}else{
						canvas.drawBitmap(tile.getBitmap(), tile.getSrcRect(), pageRect, paint);
					}
					if(overlay)
						canvas.drawBitmap(cornerBitmap, pageRect.right-margin-cornerBitmap.getWidth(), pageRect.top+margin, paint);
				}
			}
			

			if(i < files.length-1){
				int nex = i + 1;
				TileManager.Tile tile = 
						v.getTileManager().requestFileTile(files[nex],source.getManifestPage(),v.getCanvasRect().width(), v.getCanvasRect().height(),v);

				if(tile != null){
					fitBitmap(nex, tile.getBitmap());
					Bitmap bmp = loadBitmap(nex, pageRect);
					if(bmp != null && overlay) {
						layoutSplit(nex, tile.getBitmap(), bmp);
						canvas.drawBitmap(tile.getBitmap(), tile.getSrcRect(), pageRect, paint);
						srcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
						canvas.drawBitmap(bmp, srcRect, highlightRect, paint);
					}else{
						canvas.drawBitmap(tile.getBitmap(), tile.getSrcRect(), pageRect, paint);
					}
					if(overlay)
						canvas.drawBitmap(cornerBitmap, pageRect.right-margin-cornerBitmap.getWidth(), pageRect.top+margin, paint);
				}
			}

			TileManager.Tile tile = 
					v.getTileManager().requestFileTile(files[i], source.getManifestPage(),v.getCanvasRect().width(), v.getCanvasRect().height(),v);

			if(tile != null){
				fitBitmap(i, tile.getBitmap());
				Bitmap bmp = loadBitmap(i, pageRect);
				if(bmp != null && overlay) {
					layoutSplit(i, tile.getBitmap(), bmp);
					canvas.drawBitmap(tile.getBitmap(), tile.getSrcRect(), pageRect, paint);
					srcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
					canvas.drawBitmap(bmp, srcRect, highlightRect, paint);
				}else{
					canvas.drawBitmap(tile.getBitmap(), tile.getSrcRect(), pageRect, paint);
				}
				if(overlay)
					canvas.drawBitmap(cornerBitmap, pageRect.right-margin-cornerBitmap.getWidth(), pageRect.top+margin, paint);
			}
			
			canvas.restore();
			
			// Drawn after the restore, so the dots stay fixed while the pages scroll.
			// dotBitmaps[1] marks the nearest page and dotBitmaps[0] the others.
			if(files.length > 1 && overlay){

				int w = dotBitmaps[0].getWidth();
				int h = dotBitmaps[0].getHeight();

				int padding = bottomPadding >> 1;

				float y = bottom + padding - (h >> 1);

				// With 10-pixel dots, five files and padding 8, the row is 50 + 32 = 82 wide and,
				// in a 400-wide rect, starts at 159.
				int neededWidth = (w * files.length) + (padding * (files.length - 1));
				float x = (width() - neededWidth) * 0.5F;
				
				for(int j = 0; j < files.length; j++){
					int t = j == i ? 1 : 0;
					canvas.drawBitmap(dotBitmaps[t], x, y, paint);
					x+=w+padding;
				}
				
			}
			
		}
		
		canvas.restore();

		// Taken before the easing step, so the frame that snaps to the target still returns true
		// and the next one returns false.
		redraw = scrollX != targetScroll;

		if(!userScrolling){
			// ease towards the target, snap once within one percent of the width
			double ratio = 0.2;
			float diff = targetScroll-scrollX;
			// Easing from 0 to 400 gives 80, 144, 195.2 and so on, snapping once the gap is under
			// 4.
			scrollX += diff*ratio;
			if(Math.abs(diff)<width()*0.01){
				scrollX = targetScroll;
			}
		}

		return redraw;
	}
	/**
	 * Equal when both show the same Media object in the same mode.
	 */
	@Override
	public boolean equals(Object o) {
		boolean eq = false;
		if(o != null && o instanceof GalleryRect){
			GalleryRect vid = (GalleryRect)o;
			eq = this.source == vid.source;
			eq &= this.overlay == vid.overlay;
		}
		return eq;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public Media getSource() {
		return source;
	}
	
	public boolean isOverlay() {
		return overlay;
	}
	
	public void endScroll(){
		userScrolling = false;
	}
	
	/**
	 * In overlay mode the offsets are dropped and the raw event position is tested.
	 */
	public boolean hitTest(float vX,float vY, MotionEvent e) {
		if(overlay){
			vX = 0;
			vY = 0;
		}
		return contains(e.getX()+vX, e.getY()+vY);
	}
	/**
	 * A negative arg2 moves to the next file and a positive one to the previous, stopping at
	 * either end. Returns false when the gesture lies outside the gallery.
	 */
	public boolean onFlingPage(float vX, float vY, MotionEvent e,MotionEvent arg1, float arg2, float arg3) {
		if(overlay){
			vX = 0;
			vY = 0;
		}
		if(!contains(e.getX()+vX, e.getY()+vY))
			return false;
		if(arg2<0 && currentIndex < files.length -1)
			currentIndex++;

		if(arg2>0 && currentIndex > 0 )
			currentIndex--;

		targetScroll = getPageScroll();
		return true;
	}
	
	/**
	 * Adds arg2 straight to scrollX, clamped to half a page beyond either end, and marks a drag so
	 * draw stops easing until endScroll.
	 */
	public boolean onScroll(float vX, float vY, MotionEvent e,MotionEvent arg1, float arg2, float arg3) {
		if(overlay){
			vX = 0;
			vY = 0;
		}
		if(!contains(e.getX()+vX, e.getY()+vY))
			return false;
		userScrolling = true;
		scrollX += arg2;
		if(scrollX > getMaxScroll())
			scrollX = getMaxScroll();
		if(scrollX < getMinScroll())
			scrollX = getMinScroll();
		return true;
	}

	/**
	 * A PhotoMedia gets one slot with no caption text. A GalleryMedia copies its files, its
	 * descriptions as caption text and its titles into secondaryPaths; descriptions and titles
	 * longer than the file list make arraycopy throw. Any other type, or a null file array, leaves
	 * the previous arrays in place.
	 */
	public void setSource(Media source) {
		this.source = source;
		if(source instanceof PhotoMedia){
			files = new File[1];
			bitmaps = new Bitmap[1];
			paths = new String[1];
			secondaryPaths = new String[1];
			files[0] = ((PhotoMedia)source).getFile();
		}else if(source instanceof GalleryMedia){
			GalleryMedia g = (GalleryMedia)source;
			File[] files = g.getFiles();
			if(files != null){
				this.files = new File[files.length];
				this.bitmaps = new Bitmap[files.length];
				System.arraycopy(files, 0, this.files, 0, files.length);
				this.paths = new String[files.length];
				System.arraycopy(g.getDescriptions(), 0, paths, 0, g.getDescriptions().length);

				this.secondaryPaths = new String[files.length];
				System.arraycopy(g.getTitles(), 0, secondaryPaths, 0, g.getTitles().length);

			}
		}
	}
}
