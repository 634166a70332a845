package lib.common.analytics;

import android.content.Context;

/** Process-wide analytics setup: the application context that the analytics manager reports from. */
public final class AnalyticsConfig {
	private static Context appContext;

	private AnalyticsConfig() {
	}

	public static void init(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	static Context getContext() {
		if (appContext == null) {
			throw new IllegalStateException("AnalyticsConfig.init not called");
		}
		return appContext;
	}
}
