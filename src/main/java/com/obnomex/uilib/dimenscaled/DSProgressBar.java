/*
 * Adds DimenScaler handling to a ProgressBar. Both constructors build a scaler from the XML
 * attributes and apply it to padding. onMeasure lets it rewrite both measure specs and the margins
 * before the bar is measured, and configuration changes refresh its display data.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.obnomex.util.DimenScaler;

/*
* DimenScaled
* */
public class DSProgressBar extends ProgressBar {

	/**
	 * Assigned in both constructors, so it is set before any measure or configuration callback.
	 */
	protected DimenScaler dimenScaler;

	public DSProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		dimenScaler = DimenScaler.create(context, this, attrs);
		dimenScaler.scalePadding(this);
	}

	public DSProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		dimenScaler = DimenScaler.create(context, this, attrs);
		dimenScaler.scalePadding(this);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reads display metrics and configuration from the context's resources rather than
		// newConfig.
		dimenScaler.setDisplay(getContext().getResources().getDisplayMetrics(),getContext().getResources().getConfiguration());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Scaled specs replace the incoming ones before super.onMeasure; margins are rescaled on
		// each pass.
		widthMeasureSpec = dimenScaler.measureWidthSpec(this, widthMeasureSpec);
		heightMeasureSpec = dimenScaler.measureHeightSpec(this, heightMeasureSpec);
		dimenScaler.scaleMargins(this);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
