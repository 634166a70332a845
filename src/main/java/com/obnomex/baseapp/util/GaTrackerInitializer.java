package com.obnomex.baseapp.util;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.obnomex.p4p.App;

import kotlin.jvm.internal.Intrinsics;
import g.y.c.l_2;

final class GaTrackerInitializer extends l_2<GoogleAnalytics> implements
                                                                                 g.y.b.a<GoogleAnalytics> {
  GaTrackerInitializer() {
    super(0);
  }

  @Override
  public final GoogleAnalytics invoke() {
    // Uses the App instance as the context.
    GoogleAnalytics tracker = GoogleAnalytics.getInstance(App.getInstance());
    Intrinsics.checkNotNullExpressionValue(tracker, "getInstance(App.get())");
    return tracker;
  }

  public static final GaTrackerInitializer INSTANCE = new GaTrackerInitializer();
}
