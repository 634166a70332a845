/*
 * Adds DimenScaler handling to FixedViewPager. Its single XML constructor builds a scaler and
 * applies it to padding. onMeasure lets the scaler rewrite the measure specs and margins first,
 * and configuration changes refresh its display data.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.util.DimenScaler;
import com.obnomex.util.gui.FixedViewPager;

/*
* DimenScaled
* */
public class DSFixedViewPager extends FixedViewPager {

	/**
	 * Set in the only constructor, so it exists before any measure pass.
	 */
	protected DimenScaler dimenScaler;

	public DSFixedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		dimenScaler = DimenScaler.create(context, this, attrs);
		dimenScaler.scalePadding(this);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Takes metrics and configuration from the context's resources rather than newConfig.
		dimenScaler.setDisplay(getContext().getResources().getDisplayMetrics(),getContext().getResources().getConfiguration());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The superclass measures with the scaler's specs, and margins are rescaled on every pass.
		widthMeasureSpec = dimenScaler.measureWidthSpec(this, widthMeasureSpec);
		heightMeasureSpec = dimenScaler.measureHeightSpec(this, heightMeasureSpec);
		dimenScaler.scaleMargins(this);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
