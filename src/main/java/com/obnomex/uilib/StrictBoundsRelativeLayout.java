package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that can be held inside bounds set from code as measure specs (for example
 * AT_MOST the space left on screen); each set bound limits the size its parent offers.
 */
public class StrictBoundsRelativeLayout extends RelativeLayout {

	private int strictWidth = 0;
	private int strictHeight = 0;

	public StrictBoundsRelativeLayout(Context context) {
		super(context);
	}

	public StrictBoundsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StrictBoundsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setStrictWidth(int measureSpec) {
		strictWidth = measureSpec;
		requestLayout();
	}

	public void setStrictHeight(int measureSpec) {
		strictHeight = measureSpec;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(limit(widthMeasureSpec, strictWidth), limit(heightMeasureSpec, strictHeight));
	}

	/**
	 * The offered spec, narrowed to the bound: the smaller size wins, and a bound below an
	 * unlimited or larger offer makes the spec AT_MOST the bound. No bound (0) leaves it as is.
	 */
	static int limit(int spec, int bound) {
		if (bound == 0) return spec;
		int boundSize = Math.max(0, MeasureSpec.getSize(bound));
		int mode = MeasureSpec.getMode(spec);
		if (mode != MeasureSpec.UNSPECIFIED && MeasureSpec.getSize(spec) <= boundSize) return spec;
		int boundMode = MeasureSpec.getMode(bound) == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST;
		return MeasureSpec.makeMeasureSpec(boundSize, boundMode);
	}
}
