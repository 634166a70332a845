/*
 * Adds DimenScaler handling to a custom-font text view. Both constructors build a scaler from the
 * XML attributes and apply it to padding and text size. onMeasure lets it rewrite both measure
 * specs and the margins before the normal measure, and configuration changes refresh its display
 * data.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.util.DimenScaler;
import com.obnomex.util.gui.CustomFontTextView;

/*
* DimenScaled
* */
public class DSCustomFontTextView extends CustomFontTextView {

	/**
	 * Assigned in every constructor, so it is set before onMeasure or onConfigurationChanged use
	 * it.
	 */
	protected DimenScaler dimenScaler;

	public DSCustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		dimenScaler = DimenScaler.create(context, this, attrs);
		dimenScaler.scalePadding(this);
		dimenScaler.scaleTextSize(this);
	}

	public DSCustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		dimenScaler = DimenScaler.create(context, this, attrs);
		dimenScaler.scalePadding(this);
		dimenScaler.scaleTextSize(this);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reads the context's current display metrics and configuration rather than newConfig.
		dimenScaler.setDisplay(getContext().getResources().getDisplayMetrics(),getContext().getResources().getConfiguration());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Specs are replaced before super.onMeasure so the superclass measures with the scaler's
		// values; margins are scaled again on each measure pass.
		widthMeasureSpec = dimenScaler.measureWidthSpec(this, widthMeasureSpec);
		heightMeasureSpec = dimenScaler.measureHeightSpec(this, heightMeasureSpec);
		dimenScaler.scaleMargins(this);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
