package com.obnomex.baseapp.podcast.model.player.media;

/**
 * An item the audio player can play: its media id (guid), texts for the player screen, the audio
 * URL and whether the user may play it.
 */
public interface PlayableItem {

    String getGuid();

    String getTitle();

    String getSubtitle();

    String getSectionName();

    String getReleaseDateString();

    String getAuthor();

    String getArtworkUrl();

    String getAudioUrl();

    boolean hasAccess();
}
