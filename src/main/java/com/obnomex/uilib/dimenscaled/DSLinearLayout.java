/*
 * Adds DimenScaler handling to a LinearLayout. Both constructors build a scaler from the XML
 * attributes and apply it to padding. onMeasure lets it rewrite both measure specs and the margins
 * before the linear measure runs, and configuration changes refresh its display data.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obnomex.util.DimenScaler;

/*
* DimenScaled
* */
public class DSLinearLayout extends LinearLayout {

	/**
	 * Assigned in both constructors, so it is set before onMeasure or onConfigurationChanged use
	 * it.
	 */
	protected DimenScaler dimenScaler;

	public DSLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		dimenScaler = DimenScaler.create(context, this, attrs);
		dimenScaler.scalePadding(this);
	}

	public DSLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		dimenScaler = DimenScaler.create(context, this, attrs);
		dimenScaler.scalePadding(this);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Takes the context's current display metrics and configuration instead of newConfig.
		dimenScaler.setDisplay(getContext().getResources().getDisplayMetrics(),getContext().getResources().getConfiguration());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The layout measures its children within the scaler's specs; margins are scaled again on
		// every measure pass.
		widthMeasureSpec = dimenScaler.measureWidthSpec(this, widthMeasureSpec);
		heightMeasureSpec = dimenScaler.measureHeightSpec(this, heightMeasureSpec);
		dimenScaler.scaleMargins(this);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
