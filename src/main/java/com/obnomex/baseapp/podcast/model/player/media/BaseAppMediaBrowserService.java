package com.obnomex.baseapp.podcast.model.player.media;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import com.obnomex.baseapp.BaseApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The media session of the app's audio player: transport controls from the activity's media
 * controller (play from media id, play, pause, stop) go to BaseApp's AudioPlayer, whose state is
 * published as the session's playback state. Browsing lists the podcast items.
 */
public class BaseAppMediaBrowserService extends MediaBrowserServiceCompat implements AudioPlayer.Listener {

    private static final String ROOT_ID = "root";

    private MediaSessionCompat session;

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSessionCompat(this, "BaseAppMediaBrowserService");
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                PlayableItem item = ContentManager.get().findItem(mediaId);
                if (item != null && item.hasAccess()) {
                    session.setActive(true);
                    player().play(item, extras);
                }
            }

            @Override
            public void onPlay() {
                player().resume();
            }

            @Override
            public void onPause() {
                player().pause();
            }

            @Override
            public void onStop() {
                player().stop();
            }
        });
        setSessionToken(session.getSessionToken());
        player().setListener(this);
        onPlayerStateChanged(player());
    }

    private AudioPlayer player() {
        return BaseApp.getInstance().getAudioPlayer();
    }

    @Override
    public void onPlayerStateChanged(AudioPlayer player) {
        int state = player.isPlaying() ? PlaybackStateCompat.STATE_PLAYING
                : player.getCurrentItem() != null ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_NONE;
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(state, player.getPosition(), player.getPlaybackRate()).build());
    }

    @Override
    public void onDestroy() {
        player().setListener(null);
        session.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return clientPackageName.equals(getPackageName()) ? new BrowserRoot(ROOT_ID, null) : null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        if (ROOT_ID.equals(parentId)) {
            for (PodcastItem item : ContentManager.get().getPodcastItems()) {
                items.add(new MediaBrowserCompat.MediaItem(new android.support.v4.media.MediaDescriptionCompat.Builder()
                        .setMediaId(item.getGuid()).setTitle(item.getTitle()).setSubtitle(item.getSubtitle()).build(),
                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        }
        result.sendResult(items);
    }
}
