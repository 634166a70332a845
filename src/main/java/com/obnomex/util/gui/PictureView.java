package com.obnomex.util.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;
import java.io.InputStream;

/**
 * Shows one picture from a file or content URI (or a plain file path), fitted into the view. Big
 * pictures are decoded at a reduced size so that they are not much larger than the screen.
 */
public class PictureView extends AppCompatImageView {

	public PictureView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public PictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}

	/**
	 * Loads the picture; the view is left empty when the URI is null or cannot be read.
	 */
	public void loadPicture(String uriString) {
		setImageBitmap(uriString == null ? null : decode(uriString));
	}

	protected Bitmap decode(String uriString) {
		Uri uri = Uri.parse(uriString);
		if (uri.getScheme() == null) uri = Uri.fromFile(new File(uriString));
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = getContext().getContentResolver().openInputStream(uri);
			try {
				BitmapFactory.decodeStream(in, null, bounds);
			} finally {
				in.close();
			}
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int max = Math.max(dm.widthPixels, dm.heightPixels);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// halves the size while the halved picture still covers the screen's longer side
			while (bounds.outWidth / (options.inSampleSize * 2) >= max || bounds.outHeight / (options.inSampleSize * 2) >= max) {
				options.inSampleSize *= 2;
			}
			in = getContext().getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
