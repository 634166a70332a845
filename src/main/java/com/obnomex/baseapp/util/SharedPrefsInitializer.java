package com.obnomex.baseapp.util;

import android.content.SharedPreferences;

import com.obnomex.p4p.App;

import g.y.c.l_2;

/**
 * Supplies the app-wide preferences that hold the tracking opt-out flag.
 */
final class SharedPrefsInitializer extends l_2<SharedPreferences> implements
                                                                  g.y.b.a<SharedPreferences> {
  SharedPrefsInitializer() {
    super(0);
  }

  @Override
  public final SharedPreferences invoke() {
    return App.getAppPreferences();
  }

  public static final SharedPrefsInitializer INSTANCE = new SharedPrefsInitializer();
}
