// Stand-in for ParametersBuilder of firebase-analytics-ktx (not available to this build): collects event
// parameters into a Bundle.
package com.google.firebase.analytics.ktx;

import android.os.Bundle;

public final class ParametersBuilder {
	private final Bundle bundle = new Bundle();

	public void param(String key, String value) {
		bundle.putString(key, value);
	}

	public Bundle getBundle() {
		return bundle;
	}
}
