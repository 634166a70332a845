/*
 * Adds DimenScaler handling to FitFolderImageView. Both constructors build a scaler from the XML
 * attributes and apply it to padding, with no text scaling. onMeasure lets it rewrite the measure
 * specs and margins before the normal measure, and configuration changes refresh its display data.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.uilib.FitFolderImageView;
import com.obnomex.util.DimenScaler;

/*
* DimenScaled
* */
public class DSFitFolderImageView extends FitFolderImageView {

	/**
	 * Assigned in both constructors before any measure or configuration callback uses it.
	 */
	protected DimenScaler dimenScaler;

	public DSFitFolderImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		dimenScaler = DimenScaler.create(context, this, attrs);
		dimenScaler.scalePadding(this);
	}

	public DSFitFolderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		dimenScaler = DimenScaler.create(context, this, attrs);
		dimenScaler.scalePadding(this);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Uses the context's current display metrics and configuration, not the newConfig
		// argument.
		dimenScaler.setDisplay(getContext().getResources().getDisplayMetrics(),getContext().getResources().getConfiguration());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both specs are swapped for scaled ones before super.onMeasure runs; margins are rescaled
		// on each pass.
		widthMeasureSpec = dimenScaler.measureWidthSpec(this, widthMeasureSpec);
		heightMeasureSpec = dimenScaler.measureHeightSpec(this, heightMeasureSpec);
		dimenScaler.scaleMargins(this);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
