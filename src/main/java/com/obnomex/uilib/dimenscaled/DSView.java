/*
 * Adds DimenScaler handling to a bare View. Both constructors build a scaler from the XML
 * attributes and apply it to padding. onMeasure lets it rewrite both measure specs and the margins
 * before the default measure, and configuration changes refresh its display data.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;

import com.obnomex.util.DimenScaler;

/*
* DimenScaled
* */
public class DSView extends View {

	/**
	 * Assigned in both constructors, so it is set before any measure or configuration callback.
	 */
	protected DimenScaler dimenScaler;

	public DSView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		dimenScaler = DimenScaler.create(context, this, attrs);
		dimenScaler.scalePadding(this);
	}

	public DSView(Context context, AttributeSet attrs) {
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
		// The default measure runs on the scaler's specs; margins are rescaled on every pass.
		widthMeasureSpec = dimenScaler.measureWidthSpec(this, widthMeasureSpec);
		heightMeasureSpec = dimenScaler.measureHeightSpec(this, heightMeasureSpec);
		dimenScaler.scaleMargins(this);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
