package lib.common;

import android.content.Context;

/** First step of the application's start: keeps the application context for the library's services. */
public final class Bootstrap {
	private static Context appContext;

	private Bootstrap() {
	}

	public static void init(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	static Context getContext() {
		if (appContext == null) {
			throw new IllegalStateException("Bootstrap.init not called");
		}
		return appContext;
	}
}
