package com.obnomex.baseapp.podcast.model.player.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.view.View;

import com.obnomex.events.EventPoster;

import java.util.ArrayList;
import java.util.List;

import de.rponline.smartphone.R;

/**
 * Plays one playable item at a time from a playlist with the platform MediaPlayer and reports its
 * changes as events (evAudioPlayerStateChanged, evAudioPlayerItemChanged, evAudioPlayerError,
 * evAudioPlayerPlaybackChanged; the player is the event data). The media session of
 * BaseAppMediaBrowserService drives it.
 */
public class AudioPlayer {

    static final String KEY_PLAYLIST = "playlist";
    static final String KEY_POSITION = "position";
    static final String KEY_PARENT = "parent";
    // the seek steps of the player control view's rewind and fast-forward buttons
    private static final int REWIND_MS = 5000;
    private static final int FAST_FORWARD_MS = 15000;

    private final Context context;
    private MediaPlayer mediaPlayer;
    private PlayableItem currentItem;
    private List<PlayableItem> currentPlaylist = new ArrayList<>();
    private Object parentObject;
    private float playbackRate = 1f;
    private boolean shuffleModeEnabled = false;
    private boolean playing = false;
    private boolean prepared = false;
    private View attachedUi;
    private Listener listener;

    public interface Listener {
        void onPlayerStateChanged(AudioPlayer player);
    }

    public AudioPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The extras of a play request: the playlist's guids, the start position and the parent (a String). */
    public static Bundle createPlaybackBundle(List<? extends PlayableItem> items, long position, Object parent) {
        Bundle bundle = new Bundle();
        ArrayList<String> guids = new ArrayList<>();
        if (items != null) {
            for (PlayableItem item : items) {
                guids.add(item.getGuid());
            }
        }
        bundle.putStringArrayList(KEY_PLAYLIST, guids);
        bundle.putLong(KEY_POSITION, position);
        if (parent instanceof String) {
            bundle.putString(KEY_PARENT, (String) parent);
        }
        return bundle;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Starts the item with the playlist and position of a play request's extras. */
    public void play(PlayableItem item, Bundle extras) {
        List<PlayableItem> playlist = new ArrayList<>();
        long position = 0;
        if (extras != null) {
            ArrayList<String> guids = extras.getStringArrayList(KEY_PLAYLIST);
            if (guids != null) {
                for (String guid : guids) {
                    PlayableItem p = ContentManager.get().findItem(guid);
                    if (p != null) {
                        playlist.add(p);
                    }
                }
            }
            position = extras.getLong(KEY_POSITION, 0);
            parentObject = extras.getString(KEY_PARENT);
        }
        if (!playlist.contains(item)) {
            playlist.add(0, item);
        }
        currentPlaylist = playlist;
        start(item, (int) position);
    }

    private void start(PlayableItem item, int positionMs) {
        release();
        currentItem = item;
        EventPoster.post("evAudioPlayerItemChanged", this);
        if (item.getAudioUrl() == null) {
            onError();
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA).build());
            player.setDataSource(item.getAudioUrl());
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (positionMs > 0) {
                        mp.seekTo(positionMs);
                    }
                    prepared = true;
                    applyRate();
                    mp.start();
                    playing = true;
                    notifyState();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playNext();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    AudioPlayer.this.onError();
                    return true;
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            onError();
        }
    }

    private void onError() {
        playing = false;
        release();
        EventPoster.post("evAudioPlayerError", this);
        notifyState();
    }

    private void playNext() {
        int index = currentPlaylist.indexOf(currentItem);
        if (currentPlaylist.isEmpty()) {
            stop();
            return;
        }
        int next = shuffleModeEnabled ? (int) (Math.random() * currentPlaylist.size()) : index + 1;
        if (next < currentPlaylist.size()) {
            start(currentPlaylist.get(next), 0);
        } else {
            stop();
        }
    }

    public void pause() {
        if (mediaPlayer != null && playing) {
            mediaPlayer.pause();
            playing = false;
            notifyState();
        }
    }

    public void resume() {
        if (mediaPlayer != null && prepared && !playing) {
            applyRate();
            mediaPlayer.start();
            playing = true;
            notifyState();
        } else if (mediaPlayer == null && currentItem != null) {
            start(currentItem, 0);
        }
    }

    public void stop() {
        playing = false;
        release();
        notifyState();
    }

    private void release() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void notifyState() {
        EventPoster.post("evAudioPlayerStateChanged", this);
        if (listener != null) {
            listener.onPlayerStateChanged(this);
        }
    }

    private void applyRate() {
        if (mediaPlayer != null && android.os.Build.VERSION.SDK_INT >= 23) {
            try {
                mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(playbackRate));
            } catch (Exception ignored) {
            }
        }
    }

    public void setPlaybackRate(float rate) {
        playbackRate = rate;
        if (playing) {
            applyRate();
        }
        EventPoster.post("evAudioPlayerPlaybackChanged", this);
    }

    public void setShuffleModeEnabled(boolean enabled) {
        shuffleModeEnabled = enabled;
        EventPoster.post("evAudioPlayerPlaybackChanged", this);
    }

    /**
     * The control view the player screen shows while it is open: its exo_prev and exo_next buttons
     * step to the previous and next item of the playlist, exo_rew and exo_ffwd seek back and forward.
     */
    public void attachUi(View view) {
        attachedUi = view;
        View.OnClickListener controls = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentItem == null) {
                    return;
                }
                int index = currentPlaylist.indexOf(currentItem);
                if (v.getId() == R.id.exo_prev) {
                    // the first item starts again
                    start(currentPlaylist.get(Math.max(index - 1, 0)), 0);
                } else if (v.getId() == R.id.exo_next) {
                    if (index + 1 < currentPlaylist.size()) {
                        start(currentPlaylist.get(index + 1), 0);
                    }
                } else if (prepared) {
                    int step = v.getId() == R.id.exo_rew ? -REWIND_MS : FAST_FORWARD_MS;
                    mediaPlayer.seekTo(Math.max(0, Math.min(mediaPlayer.getCurrentPosition() + step, mediaPlayer.getDuration())));
                    notifyState();
                }
            }
        };
        view.findViewById(R.id.exo_prev).setOnClickListener(controls);
        view.findViewById(R.id.exo_next).setOnClickListener(controls);
        view.findViewById(R.id.exo_rew).setOnClickListener(controls);
        view.findViewById(R.id.exo_ffwd).setOnClickListener(controls);
    }

    public void detachUi(View view) {
        if (attachedUi == view) {
            attachedUi = null;
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    public PlayableItem getCurrentItem() {
        return currentItem;
    }

    public List<PlayableItem> getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Object getParentObject() {
        return parentObject;
    }

    public float getPlaybackRate() {
        return playbackRate;
    }

    public boolean getShuffleModeEnabled() {
        return shuffleModeEnabled;
    }
}
