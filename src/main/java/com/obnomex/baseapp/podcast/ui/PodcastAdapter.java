/*
 * Shows a list of audio feeds in a RecyclerView, one row per feed, built from the feed's first
 * item. setItems replaces the backing list and notifies the view, and onBindViewHolder hands each
 * feed to an AudioHolder along with whether it is the last row. The holder fills in the cover
 * image, duration, title and date. A tap on the row posts the feed's first item as a play event
 * through EventPoster. Holders are created through the shared FACTORY, which inflates the row
 * binding.
 */
package com.obnomex.baseapp.podcast.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.databinding.PodcastItemBinding;
import com.obnomex.baseapp.podcast.model.AudioFeed;
import com.obnomex.baseapp.podcast.model.Item;
import com.obnomex.events.EventPoster;
import com.obnomex.util.thumbs.ThumbsManager;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.List;

public final class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.AudioHolder> {
    /**
     * Backing list owned by the adapter; setItems copies the new entries into it, so later changes
     * to the caller's list do not show here.
     */
    private final List<AudioFeed> items = new ArrayList<>();

    @Override
    public PodcastAdapter.AudioHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        return AudioHolder.FACTORY.create(parent);
    }

    @Override
    public void onBindViewHolder(PodcastAdapter.AudioHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Only the final position gets isLast true, so only that row hides its divider; with 3
        // items that is position 2.
        holder.bindFeed(this.items.get(position), position == getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public final void setItems(List<AudioFeed> newItems) {
        Intrinsics.checkNotNullParameter(newItems, "newItems");
        // The old size is read before clearing, because the removal notice needs the count the
        // RecyclerView still holds.
        int oldItems = this.items.size();
        this.items.clear();
        this.items.addAll(newItems);
        // The whole list is replaced: the old rows are reported removed and the new ones inserted,
        // so the RecyclerView's count follows a list of another size.
        this.notifyItemRangeRemoved(0, oldItems);
        this.notifyItemRangeInserted(0, this.items.size());
    }

    public static final class AudioHolder extends RecyclerView.ViewHolder {

        /**
         * Single shared factory; the null argument only picks the public constructor, which
         * delegates to the private one.
         */
        public static final PodcastAdapter.AudioHolder.Factory FACTORY = new PodcastAdapter.AudioHolder.Factory(null);
        /**
         * The context is resolved from the row's root view on first use and then reused.
         */
        private final Lazy context$delegate;
        private final PodcastItemBinding binding;

        public AudioHolder(PodcastItemBinding binding) {
            super(binding.getRoot());
            Intrinsics.checkNotNullParameter(binding, "binding");
            this.binding = binding;
            AudioHolder.ContextProvider contextProvider = new AudioHolder.ContextProvider();
            this.context$delegate = LazyKt.lazy(contextProvider);
        }

        /**
         * Lets ContextProvider reach the private binding.
         */
        public static final PodcastItemBinding access$getBinding$p(AudioHolder holder) {
            return holder.binding;
        }

        private final Context getContext() {
            Lazy delegate = this.context$delegate;

            return (Context) delegate.getValue();
        }

        public final void bindFeed(final AudioFeed audioFeed, boolean isLast) {
            Intrinsics.checkNotNullParameter(audioFeed, "audioFeed");
            // Falls back to the feed's placeholder image when the feed has no image URL; the same
            // URL is passed for both image arguments.
            String imageUrl = audioFeed.getImageUrl();
            if (imageUrl == null) {
                imageUrl = audioFeed.getPlaceholderImageUrl();
            }

            ThumbsManager.getInstance().loadImageContext(this.getContext(), imageUrl, imageUrl, this.binding.podcastImageCover);
            // Row text comes from the first item only; when the feed has no items, the duration,
            // title and date views are not set here.
            Item item = CollectionsKt.firstOrNull(audioFeed.getItems());
            if (item != null) {
                this.binding.podcastDuration.setText(this.getContext().getString(de.rponline.smartphone.R.string.podcastDuration, item.getDurationText()));
                String title = item.getTitle();
                if (title != null) {
                    this.binding.podcastTitle.setText(title);
                }

                // The date line is set only when both the item's date text and the feed title
                // exist; both go into one string resource.
                String dateText = item.getDateText();
                if (dateText != null) {
                    String feedTitle = audioFeed.getTitle();
                    if (feedTitle != null) {
                        this.binding.podcastDate.setText(this.getContext().getString(de.rponline.smartphone.R.string.podcastDateTitle, dateText, feedTitle));
                    }
                }
            }

            View divider = this.binding.divider;
            Intrinsics.checkNotNullExpressionValue(divider, "binding.divider");
            // the last row hides its divider but keeps its space
            divider.setVisibility(isLast ? 4 : 0);
            // A new listener is created on each bind and captures this feed, so a recycled holder
            // plays the feed it currently shows.
            this.binding.getRoot().setOnClickListener(new PodcastAdapter.AudioHolder.AdapterOnClickListener(audioFeed));
        }


        /**
         * Posts the feed's first item under "ev_play_audio_item"; for a feed without items, the
         * tap does nothing.
         */
        private static final void onPlayClicked(AudioFeed audioFeed, View it) {
            Intrinsics.checkNotNullParameter(audioFeed, "$audioFeed");
            Item item = CollectionsKt.firstOrNull(audioFeed.getItems());
            if (item != null) {
                EventPoster.post("ev_play_audio_item", item);
            }

        }

        /**
         * Initializer for the lazy context; returns the context of the row's root view.
         */
        private final class ContextProvider extends Lambda<Context> implements Function0<Context> {


            ContextProvider() {
                super(0);
            }

            @Override
            public final Context invoke() {
                return PodcastAdapter.AudioHolder.access$getBinding$p(PodcastAdapter.AudioHolder.this).getRoot().getContext();
            }
        }

        /**
         * Keeps the bound feed so that a click can be handed to onPlayClicked.
         */
        private static final class AdapterOnClickListener implements View.OnClickListener {

            private final AudioFeed audioFeed;

            AdapterOnClickListener(AudioFeed audioFeed) {
                this.audioFeed = audioFeed;
            }

            @Override
            public final void onClick(View it) {
                AudioHolder.onPlayClicked(this.audioFeed, it);
            }
        }

        public static final class Factory {
            private Factory() {
            }

            public Factory(DefaultConstructorMarker marker) {
                this();
            }

            /**
             * Inflates without attaching to the parent, because RecyclerView attaches the row
             * itself.
             */
            public final AudioHolder create(ViewGroup parent) {
                Intrinsics.checkNotNullParameter(parent, "parent");
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                PodcastItemBinding binding = PodcastItemBinding.inflate(inflater, parent, false);
                Intrinsics.checkNotNullExpressionValue(binding, "inflate(inflater, parent, false)");
                return new AudioHolder(binding);
            }
        }
    }
}
