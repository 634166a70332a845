// Stand-in for Firebase's FirebaseApp (firebase-common is not available to this build).
// It holds the application context that the other Firebase stand-ins work with.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
	private static FirebaseApp defaultApp;

	private final Context applicationContext;

	private FirebaseApp(Context applicationContext) {
		this.applicationContext = applicationContext;
	}

	/** Creates the default app on the first call; later calls return it. */
	public static synchronized FirebaseApp initializeApp(Context context) {
		if (defaultApp == null) {
			Context app = context.getApplicationContext();
			defaultApp = new FirebaseApp(app != null ? app : context);
		}
		return defaultApp;
	}

	/** The default app; like Firebase, fails until initializeApp has been called in this process. */
	public static synchronized FirebaseApp getInstance() {
		if (defaultApp == null) {
			throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
		}
		return defaultApp;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}
}
