package com.obnomex.baseapp.podcast.model.player.media;

import com.obnomex.baseapp.podcast.model.AudioFeed;
import com.obnomex.baseapp.podcast.model.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * The playable items known to the app: the items of the audio feed and of all podcast feeds, as
 * the feed repository last loaded them.
 */
public class ContentManager {

    private static final ContentManager instance = new ContentManager();

    private List<PodcastItem> audioItems = new ArrayList<>();
    private List<PodcastItem> podcastItems = new ArrayList<>();

    public static ContentManager get() {
        return instance;
    }

    public synchronized void setFeeds(AudioFeed audioFeed, List<AudioFeed> podcastFeeds) {
        audioItems = itemsOf(audioFeed);
        List<PodcastItem> all = new ArrayList<>();
        for (AudioFeed feed : podcastFeeds) {
            all.addAll(itemsOf(feed));
        }
        podcastItems = all;
    }

    private static List<PodcastItem> itemsOf(AudioFeed feed) {
        List<PodcastItem> res = new ArrayList<>();
        if (feed != null) {
            for (Item item : feed.getItems()) {
                res.add(new PodcastItem(item, feed));
            }
        }
        return res;
    }

    public synchronized PlayableItem findItem(String guid) {
        for (PodcastItem item : podcastItems) {
            if (item.getGuid() != null && item.getGuid().equals(guid)) {
                return item;
            }
        }
        for (PodcastItem item : audioItems) {
            if (item.getGuid() != null && item.getGuid().equals(guid)) {
                return item;
            }
        }
        return null;
    }

    public synchronized List<PodcastItem> getPodcastItems() {
        return podcastItems;
    }

    public synchronized List<PodcastItem> getAudioItems() {
        return audioItems;
    }
}
