/*
 * Exposes podcast data from the shared AudioFeedRepository to the UI. The feed list is remapped so
 * that each emission is sorted by the date of each feed's first item, and the reload flag is
 * passed through unchanged.
 */
package com.obnomex.baseapp.podcast.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.obnomex.baseapp.podcast.model.AudioFeed;
import com.obnomex.baseapp.podcast.model.AudioFeedRepository;
import com.obnomex.baseapp.podcast.model.Item;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;
import androidx.arch.core.util.Function;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class PodcastViewModel extends ViewModel {

    private final AudioFeedRepository repository;
    private final LiveData<AudioFeed> audioFeed;
    private final LiveData<List<Item>> audioItems;
    private final SimpleDateFormat dateFormat;
    private final LiveData<Boolean> reloadInProgress;
    private final LiveData<List<AudioFeed>> podcastFeeds;

    // first five items of the feed
    public final List<Item> getAudioItems(AudioFeed audioFeed) {
        Intrinsics.checkNotNullParameter(audioFeed, "audioFeed");
        // A feed with fewer than five items yields all of them, and one with none yields an empty
        // list.
        List<Item> items = CollectionsKt.take(audioFeed.getItems(), 5);
        return items;
    }

    public static final class ItemsTransform<I, O> implements Function {

        @Override
        public final Object apply(Object o) {
            List items = (List) o;
            Intrinsics.checkNotNullExpressionValue(items, "items");
            // sortedWith returns a new list and leaves the repository's list unchanged; the sort
            // is stable, so feeds with equal dates keep their order.
            return CollectionsKt.sortedWith(items, new PodcastViewModel.DateComparator<>());
        }
    }

    // Orders feeds by the publication date of their first item, newest first
    public static final class DateComparator<T> implements Comparator {
        @Override
        public final int compare(Object t1, Object t2) {
            // The arguments are swapped in the final compare: for an earlier date A and a later
            // date B, compareValues(B, A) is positive, so A's feed goes after B's. compareValues
            // ranks null lowest, so feeds with no items or no date sort last.
            Date secondDate = null;
            Item topItem = CollectionsKt.firstOrNull(((AudioFeed) t1).getItems());
            Date firstDate = topItem != null ? topItem.getPubDate() : null;

            topItem = CollectionsKt.firstOrNull(((AudioFeed) t2).getItems());

            if(topItem != null){
                secondDate = topItem.getPubDate();
            }
            return ComparisonsKt.compareValues(secondDate, firstDate);
        }
    }

    public final LiveData<List<AudioFeed>> getPodcastFeeds() {
        return this.podcastFeeds;
    }

    public final LiveData<Boolean> getReloadInProgress() {
        return this.reloadInProgress;
    }

    public PodcastViewModel() {
        // The repository is a shared instance, so every instance of this view model reads the same
        // LiveData.
        this.repository = AudioFeedRepository.Companion.getInstance();
        this.audioFeed = this.repository.getAudioFeed();
        this.reloadInProgress = this.repository.getReloadInProgress();
        LiveData mapped = Transformations.map(this.audioFeed, this::getAudioItems);
        Intrinsics.checkNotNullExpressionValue(mapped, "map(audioFeed, ::getAudioItems)");
        this.audioItems = mapped;
        // Sorting runs again on each emission of the repository's podcast items.
        mapped = Transformations.map(this.repository.getPodcastItems(), new PodcastViewModel.ItemsTransform<>());
        Intrinsics.checkNotNullExpressionValue(mapped, "crossinline transform: (\u2026p(this) { transform(it) }");
        this.podcastFeeds = mapped;
        this.dateFormat = new SimpleDateFormat("dd.MMMM yyyy", Locale.getDefault());
    }
}
