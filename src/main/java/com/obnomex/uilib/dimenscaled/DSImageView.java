/*
 * Adds DimenScaler handling to an ImageView. Both constructors build a scaler from the XML
 * attributes and apply it to padding. onMeasure lets it rewrite both measure specs and the margins
 * before the image is measured, and configuration changes refresh its display data.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obnomex.util.DimenScaler;

/*
* DimenScaled
* */
public class DSImageView extends ImageView {

	/**
	 * Assigned in both constructors, so it is set before any measure or configuration callback.
	 */
	protected DimenScaler dimenScaler;

	public DSImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		dimenScaler = DimenScaler.create(context, this, attrs);
		dimenScaler.scalePadding(this);
	}

	public DSImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		dimenScaler = DimenScaler.create(context, this, attrs);
		dimenScaler.scalePadding(this);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reads display metrics and configuration from the context's resources, not from
		// newConfig.
		dimenScaler.setDisplay(getContext().getResources().getDisplayMetrics(),getContext().getResources().getConfiguration());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Specs are rewritten before super.onMeasure so the image measures with scaled bounds;
		// margins are rescaled on each pass.
		widthMeasureSpec = dimenScaler.measureWidthSpec(this, widthMeasureSpec);
		heightMeasureSpec = dimenScaler.measureHeightSpec(this, heightMeasureSpec);
		dimenScaler.scaleMargins(this);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
