/*
 * WebView that lets page script report when a touch starts and ends. While such a touch is active,
 * move events ask the parent not to intercept the gesture. The page calls appInterface.postMessage
 * with JSON whose originalEvent.type sets or clears a shared flag, and onTouchEvent reads that
 * flag.
 */
package com.obnomex.baseapp.views;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webview enhanced with javascript interface
 *
 */
public class JsBridgeWebView extends WebView {

	private final AtomicBoolean touchActive = new AtomicBoolean(false);

	public JsBridgeWebView(Context context) {
		super(context);
		addJavascriptInterface(this, "appInterface");
	}

	// Always intercept touch events
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(touchActive.get() &&
					event.getAction() == MotionEvent.ACTION_MOVE);
		}
		return super.onTouchEvent(event);
	}

	// The JS callback method to receive messages
	@JavascriptInterface
	public void postMessage(String message) {
		try {
			// JavascriptInterface methods run on a WebView background thread rather than the UI
			// thread, hence the AtomicBoolean. For example,
			// {"originalEvent":{"type":"touchstart"}} sets the flag, other types leave it
			// unchanged, and malformed JSON is only printed.
			final JSONObject data = new JSONObject(message);
			final JSONObject eventObj = data.getJSONObject("originalEvent");
			final String type = eventObj.optString("type");

			if ("touchstart".equalsIgnoreCase(type)) {
				touchActive.set(true);
			} else if ("touchend".equalsIgnoreCase(type)) {
				touchActive.set(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
