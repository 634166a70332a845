// Stand-in for the Kotlin extension Firebase.analytics of firebase-analytics-ktx (not available to this build).
package com.google.firebase.analytics.ktx;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.ktx.Firebase;

public final class AnalyticsKt {
	private AnalyticsKt() {
	}

	/** The analytics instance of the default app; fails like Firebase while no app is initialized. */
	public static FirebaseAnalytics getAnalytics(Firebase firebase) {
		return FirebaseAnalytics.getInstance(FirebaseApp.getInstance().getApplicationContext());
	}
}
