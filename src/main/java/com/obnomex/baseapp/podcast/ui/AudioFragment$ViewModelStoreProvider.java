/*
 * Zero-argument function that, on each call, asks the wrapped producer for an owner, casts it to
 * ViewModelStoreOwner and returns that owner's store, throwing if the store is null. A producer
 * that returns anything other than an owner fails with ClassCastException.
 */
package com.obnomex.baseapp.podcast.ui;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class AudioFragment$ViewModelStoreProvider extends Lambda implements Function0<ViewModelStore> {
   final Function0 ownerProducer;

   public AudioFragment$ViewModelStoreProvider(Function0 ownerProducer) {
      super(0);
      this.ownerProducer = ownerProducer;
   }

   @Override
   public final ViewModelStore invoke() {
      ViewModelStore viewModelStore = ((ViewModelStoreOwner)this.ownerProducer.invoke()).getViewModelStore();
      Intrinsics.checkExpressionValueIsNotNull(viewModelStore, "ownerProducer().viewModelStore");
      return viewModelStore;
   }
}
