/*
 * Opens the trValues preferences in multi-process mode for AnalyticsTracker's lazily created
 * store, which getUdid uses to cache and recover the user key. It runs once, on first access.
 */
package com.obnomex.baseapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.p4p.App;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MultiProcessPrefsInitializer extends Lambda<SharedPreferences> implements
                                                                        Function0<SharedPreferences> {
  MultiProcessPrefsInitializer() {
    super(0);
  }

  @Override
  public final SharedPreferences invoke() {
    return App.getInstance().getSharedPreferences(
      "trValues", Context.MODE_MULTI_PROCESS);
  }

  public static final MultiProcessPrefsInitializer INSTANCE = new MultiProcessPrefsInitializer();
}
