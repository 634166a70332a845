package com.obnomex.baseapp.podcast.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.j0;
import androidx.lifecycle.k0;

import com.obnomex.baseapp.podcast.model.AudioFeed;
import com.obnomex.baseapp.podcast.model.AudioFeedRepository;
import com.obnomex.baseapp.podcast.model.Item;

import g.t.h_2;
import g.y.c.k_2;
import c.b.a.c.a;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class PodcastViewModel extends k0 {

    private final AudioFeedRepository repository;
    private final LiveData<AudioFeed> audioFeed;
    private final LiveData<List<Item>> audioItems;
    private final SimpleDateFormat dateFormat;
    private final LiveData<Boolean> reloadInProgress;
    private final LiveData<List<AudioFeed>> podcastFeeds;

    // first five items of the feed
    public final List<Item> getAudioItems(AudioFeed audioFeed) {
        k_2.f(audioFeed, "audioFeed");
        // Keeps at most five items; a shorter list is returned whole.
        List<Item> items = h_2.r(audioFeed.getItems(), 5);
        return items;
    }

    /**
     * Sorts the repository's feed list with DateComparator each time it changes.
     */
    public static final class ItemsTransform<I, O> implements a {

        @Override
        public final Object a(Object o) {
            List items = (List) o;
            k_2.e(items, "items");
            return h_2.q(items, new PodcastViewModel.DateComparator<>());
        }
    }

    // Orders feeds by the publication date of their first item, newest first
    public static final class DateComparator<T> implements Comparator {
        @Override
        public final int compare(Object t1, Object t2) {
            Date secondDate = null;
            // Feeds with no items, or whose first item has no date, get a null date.
            Item topItem = h_2.n(((AudioFeed) t1).getItems());
            Date firstDate = topItem != null ? topItem.getPubDate() : null;

            topItem = h_2.n(((AudioFeed) t2).getItems());

            if(topItem != null){
                secondDate = topItem.getPubDate();
            }
            // The arguments are swapped so later dates sort first; nulls compare as smaller, so
            // feeds with no date end up last.
            return g.u.a.a(secondDate, firstDate);
        }
    }

    public final LiveData<List<AudioFeed>> getPodcastFeeds() {
        return this.podcastFeeds;
    }

    public final LiveData<Boolean> getReloadInProgress() {
        return this.reloadInProgress;
    }

    public PodcastViewModel() {
        this.repository = AudioFeedRepository.Companion.getInstance();
        this.audioFeed = this.repository.getAudioFeed();
        this.reloadInProgress = this.repository.getReloadInProgress();
        LiveData mapped = j0.a(this.audioFeed, this::getAudioItems);
        k_2.e(mapped, "map(audioFeed, ::getAudioItems)");
        this.audioItems = mapped;
        mapped = j0.a(this.repository.getPodcastItems(), new PodcastViewModel.ItemsTransform<>());
        k_2.e(mapped, "crossinline transform: (\u2026p(this) { transform(it) }");
        this.podcastFeeds = mapped;
        // Uses the device locale, so month names follow the user's language.
        this.dateFormat = new SimpleDateFormat("dd.MMMM yyyy", Locale.getDefault());
    }
}
