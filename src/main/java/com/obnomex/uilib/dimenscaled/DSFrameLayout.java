/*
 * Adds DimenScaler handling to a FrameLayout. Both constructors build a scaler from the XML
 * attributes and apply it to padding. onMeasure lets it rewrite both measure specs and the margins
 * before the normal frame measure, and configuration changes refresh its display data.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obnomex.util.DimenScaler;

/*
* DimenScaled
* */
public class DSFrameLayout extends FrameLayout {

	/**
	 * Assigned in both constructors, so it is set before onMeasure or onConfigurationChanged run.
	 */
	protected DimenScaler dimenScaler;

	public DSFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		dimenScaler = DimenScaler.create(context, this, attrs);
		dimenScaler.scalePadding(this);
	}

	public DSFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		dimenScaler = DimenScaler.create(context, this, attrs);
		dimenScaler.scalePadding(this);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reads the context's current display metrics and configuration rather than newConfig.
		dimenScaler.setDisplay(getContext().getResources().getDisplayMetrics(),getContext().getResources().getConfiguration());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Scaled specs replace the incoming ones before super.onMeasure; margins are scaled again
		// on each pass.
		widthMeasureSpec = dimenScaler.measureWidthSpec(this, widthMeasureSpec);
		heightMeasureSpec = dimenScaler.measureHeightSpec(this, heightMeasureSpec);
		dimenScaler.scaleMargins(this);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
