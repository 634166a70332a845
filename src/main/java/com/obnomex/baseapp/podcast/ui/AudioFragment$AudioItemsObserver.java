/*
 * Forwards each value published to the observed LiveData into the AudioItemAdapter it was built
 * with. onChanged casts the raw value to a list of Item, and showItems throws if that list is
 * null, before it replaces the adapter's items.
 */
package com.obnomex.baseapp.podcast.ui;

import androidx.lifecycle.Observer;

import com.obnomex.baseapp.podcast.model.Item;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

final class AudioFragment$AudioItemsObserver<T> implements Observer {
   final AudioItemAdapter adapter;

   AudioFragment$AudioItemsObserver(AudioItemAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public void onChanged(Object value) {
      this.showItems((List<Item>)value);
   }

   public final void showItems(List<Item> audioItems) {
      AudioItemAdapter itemAdapter = this.adapter;
      Intrinsics.checkExpressionValueIsNotNull(audioItems, "audioItems");
      itemAdapter.setItems(audioItems);
   }
}
