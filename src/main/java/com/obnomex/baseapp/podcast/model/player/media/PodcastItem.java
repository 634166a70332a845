package com.obnomex.baseapp.podcast.model.player.media;

import com.obnomex.baseapp.podcast.model.AudioFeed;
import com.obnomex.baseapp.podcast.model.Item;

/**
 * An episode of a podcast feed. Podcast episodes are public, so every episode may be played.
 */
public class PodcastItem implements PlayableItem {

    private final Item item;
    private final AudioFeed feed;

    public PodcastItem(Item item, AudioFeed feed) {
        this.item = item;
        this.feed = feed;
    }

    @Override
    public String getGuid() {
        return item.getGuid();
    }

    @Override
    public String getTitle() {
        return item.getTitle();
    }

    @Override
    public String getSubtitle() {
        return item.getSubtitle();
    }

    @Override
    public String getSectionName() {
        return feed.getTitle();
    }

    @Override
    public String getReleaseDateString() {
        return item.getDateText();
    }

    @Override
    public String getAuthor() {
        return item.getAuthor();
    }

    @Override
    public String getArtworkUrl() {
        return item.getImageUrl() != null ? item.getImageUrl() : feed.getImageUrl();
    }

    @Override
    public String getAudioUrl() {
        return item.getAudioUrl();
    }

    @Override
    public boolean hasAccess() {
        return true;
    }
}
