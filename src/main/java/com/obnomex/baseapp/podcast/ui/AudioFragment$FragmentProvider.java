/*
 * Zero-argument function that returns the fragment given at construction; AudioFragment passes it
 * as the owner producer, so the view-model store comes from that same fragment.
 */
package com.obnomex.baseapp.podcast.ui;

import androidx.fragment.app.Fragment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class AudioFragment$FragmentProvider extends Lambda implements Function0<Fragment> {
   final Fragment fragment;

   public AudioFragment$FragmentProvider(Fragment fragment) {
      super(0);
      this.fragment = fragment;
   }

   @Override
   public final Fragment invoke() {
      return this.fragment;
   }
}
