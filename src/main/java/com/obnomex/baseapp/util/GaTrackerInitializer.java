/*
 * Supplies the Google Analytics instance for AnalyticsTracker's lazy field, taken from App on
 * first use. It throws NullPointerException if getInstance returns null, and INSTANCE is the
 * single initializer passed to LazyKt.lazy.
 */
package com.obnomex.baseapp.util;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.obnomex.p4p.App;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GaTrackerInitializer extends Lambda<GoogleAnalytics> implements
                                                                                 Function0<GoogleAnalytics> {
  GaTrackerInitializer() {
    super(0);
  }

  @Override
  public final GoogleAnalytics invoke() {
    GoogleAnalytics tracker = GoogleAnalytics.getInstance(App.getInstance());
    Intrinsics.checkNotNullExpressionValue(tracker, "getInstance(App.get())");
    return tracker;
  }

  public static final GaTrackerInitializer INSTANCE = new GaTrackerInitializer();
}
