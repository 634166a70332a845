/*
 * Supplies the app-wide preferences from App to AnalyticsTracker's lazy field on first access; the
 * tracking enabled flag is kept there.
 */
package com.obnomex.baseapp.util;

import android.content.SharedPreferences;

import com.obnomex.p4p.App;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SharedPrefsInitializer extends Lambda<SharedPreferences> implements
                                                                  Function0<SharedPreferences> {
  SharedPrefsInitializer() {
    super(0);
  }

  @Override
  public final SharedPreferences invoke() {
    return App.getAppPreferences();
  }

  public static final SharedPrefsInitializer INSTANCE = new SharedPrefsInitializer();
}
