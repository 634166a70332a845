// Stand-in for Firebase Analytics (firebase-analytics is not available to this build).
// Events are not sent anywhere: while collection is enabled, each logged event is written to the device log (tag FA), where the
// Firebase SDK writes its own debug log of events.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
	private static FirebaseAnalytics instance;

	private boolean collectionEnabled = true;

	public static final class Event {
		public static final String SCREEN_VIEW = "screen_view";

		private Event() {
		}
	}

	public static final class Param {
		public static final String ITEM_CATEGORY = "item_category";
		public static final String ITEM_NAME = "item_name";

		private Param() {
		}
	}

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void setAnalyticsCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
	}

	public void logEvent(String name, Bundle params) {
		if (!collectionEnabled) {
			return;
		}
		StringBuilder text = new StringBuilder("Logging event: name=").append(name).append(", params=");
		if (params == null) {
			text.append("{}");
		} else {
			text.append('{');
			for (String key : params.keySet()) {
				text.append(key).append('=').append(params.get(key)).append(", ");
			}
			text.append('}');
		}
		Log.i("FA", text.toString());
	}
}
