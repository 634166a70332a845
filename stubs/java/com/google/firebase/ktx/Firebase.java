// Stand-in for the Kotlin entry object com.google.firebase.ktx.Firebase (firebase-common-ktx is not available to
// this build). Extension functions such as AnalyticsKt.getAnalytics take it as their receiver.
package com.google.firebase.ktx;

public final class Firebase {
	public static final Firebase INSTANCE = new Firebase();

	private Firebase() {
	}
}
