package com.obnomex.util.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.HashMap;
import java.util.Map;

import de.rponline.smartphone.R;

/**
 * TextView that draws its text in a font file from the app's assets, named by the customFont
 * attribute (for example customFont="fonts/Serif-Bold.ttf"). Each font file is loaded once per
 * process. Without the attribute, or when the file cannot be loaded, the normal font is kept.
 */
public class CustomFontTextView extends AppCompatTextView {

	private static final Map<String, Typeface> FONTS = new HashMap<String, Typeface>();

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context, attrs, 0);
	}

	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont(context, attrs, defStyle);
	}

	private void applyFont(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView, defStyle, 0);
		String path = a.getString(R.styleable.CustomFontTextView_customFont);
		a.recycle();
		if (path == null || isInEditMode()) return;
		Typeface typeface = getFont(context, path);
		if (typeface != null) setTypeface(typeface);
	}

	private static Typeface getFont(Context context, String assetPath) {
		synchronized (FONTS) {
			if (FONTS.containsKey(assetPath)) return FONTS.get(assetPath);
			Typeface typeface = null;
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
			} catch (RuntimeException e) {
				// missing or unreadable font file: keep the normal font
			}
			FONTS.put(assetPath, typeface);
			return typeface;
		}
	}
}
