/*
 * Describes one overlay icon read from an icons manifest entry and draws it, scaled, into a target
 * rectangle. The constructor maps media_type, resolution, position and an optional icon file name
 * relative to the given directory. draw loads the bitmap lazily through loadBitmap and places it
 * by position.
 */
package com.obnomex.p4p.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Icon {

	public static enum Resolution { STANDARD, RETINA };
	public static enum Position {CENTER, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT};

	private String type;
	private Resolution resolution;
	private Position position;
	private File file;

	private Bitmap bitmap;

	public Icon(JSONObject json, File baseDir) throws JSONException {
		type = json.getString("media_type");

		// Only "Retina", in any letter case, selects RETINA; any other string, or no key at all,
		// gives STANDARD.
		String resolutionString = json.has("resolution") ? json.getString("resolution") : "Standard";
		resolution = "Retina".equalsIgnoreCase(resolutionString) ? Resolution.RETINA : Resolution.STANDARD;

		String positionString = json.has("position") ? json.getString("position") : "center";
		// Unknown position strings fall back to the center position.
		if(positionString.equals("center")) position = Position.CENTER;
		else if(positionString.equals("top-left")) position = Position.TOP_LEFT;
		else if(positionString.equals("top-right")) position = Position.TOP_RIGHT;
		else if(positionString.equals("bottom-left")) position = Position.BOTTOM_LEFT;
		else if(positionString.equals("bottom-right")) position = Position.BOTTOM_RIGHT;
		else position = Position.CENTER;

		// Without an icon entry, file stays null, so loadBitmap returns null and draw draws
		// nothing.
		String iconFile = json.has("icon") ? json.getString("icon") : null;
		file = iconFile != null ? new File(baseDir, iconFile) : null;
	}

	public boolean draw(Canvas canvas, RectF areaTarget, float scaleFactor) {
		Bitmap iconBitmap = loadBitmap();
		// false tells the caller that nothing was drawn, either because there is no file or
		// because it failed to decode.
		if(iconBitmap == null) return false;

		Rect innerBounds = new Rect(0, 0, iconBitmap.getWidth(),iconBitmap.getHeight());
		int scaledWidth = (int) ((innerBounds.width() * scaleFactor));
		int scaledHeight = (int) ((innerBounds.height() * scaleFactor));
		// Offsets start at the area's top-left, which is the final placement for TOP_LEFT.
		// Example: an area at 100,50 sized 200 by 100, a 40 by 20 bitmap and scaleFactor 1.5 give
		// a 60 by 30 icon; CENTER adds 100 - 30 and 50 - 15, drawing into 170,85 to 230,115.
		int deltaX = (int) areaTarget.left, deltaY = (int) areaTarget.top;
		switch(position) {
		case CENTER:
			deltaX += (int) areaTarget.width() / 2 - scaledWidth / 2;
			deltaY += (int) areaTarget.height() / 2 - scaledHeight / 2;
			break;
		case TOP_RIGHT:
			deltaX += (int) areaTarget.width() - scaledWidth;
			break;
		case BOTTOM_LEFT:
			deltaY += (int) areaTarget.height() - scaledHeight;
			break;
		case BOTTOM_RIGHT:
			deltaX += (int) areaTarget.width() - scaledWidth;
			deltaY += (int) areaTarget.height() - scaledHeight;
			break;
		case TOP_LEFT:break;
		}

		Rect pageTarget = new Rect(deltaX, deltaY,
				scaledWidth + deltaX, scaledHeight + deltaY);
		// The full bitmap is stretched into the scaled rectangle, which can extend past the area
		// when the scaled icon is larger than it.
		canvas.drawBitmap(iconBitmap, innerBounds, pageTarget, null);
		return true;
	}

	/**
	 * Loads a bitmap from the file system.
	 * The BitmapFactory.Options inDensity will be set to 264 for retina resolution and to 132 for standard resolution.
	 * 
	 * @return	the icon bitmap
	 */
	public Bitmap loadBitmap() {
		// The decoded bitmap is cached; a failed decode leaves it null, so decoding is tried again
		// on the next call.
		if(bitmap == null && file != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDensity = resolution == Resolution.STANDARD ? 132 : 264;
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		}
		return bitmap;
	}

	/**
	 * Returns the media type of the icon.
	 * 
	 * @return	the type as string
	 */
	public String getType() {
		return type;
	}

	/**
	 * Returns the resolution of the icon
	 * @return	the resolution
	 */
	public Resolution getResolution() {
		return resolution;
	}
}
