package com.obnomex.baseapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Webview die entscheidet ob Scrollevents an das Parentobject weitergeleitet werden sollen
 * 
 * das entscheiden wir anhand der Bewegungsrichtung des Fingers. Ist sie überwiegend vertikal, darf das Parentobject das Event abfangen
 */
public class TouchyWebView extends WebView {

	float lastX = 0;
	float lastY = 0;
	
	public TouchyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public TouchyWebView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getAxisValue(0);
		float y = event.getAxisValue(1);
		
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);
		
		// A move counts as vertical only when it shifted more than 2 px in y and less than 3 px in
		// x since the previous event. Only then may the parent intercept; any other move keeps the
		// event in the web view.
		if (dy > 2 && dx < 3) {
			this.requestDisallowInterceptTouchEvent(false);
		} else {
			this.requestDisallowInterceptTouchEvent(true);
		}
		
		// Stores this event's position, so the next event's deltas are measured from here. The
		// first event is measured from (0,0).
		lastX = event.getAxisValue(0);
		lastY = event.getAxisValue(1);
		
		return super.onTouchEvent(event);
	}

	
}
