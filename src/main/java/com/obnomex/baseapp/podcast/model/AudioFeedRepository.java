package com.obnomex.baseapp.podcast.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.obnomex.baseapp.podcast.model.player.media.ContentManager;
import com.obnomex.baseapp.podcast.parse.DateConverter;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.tickaroo.tikxml.TikXml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the podcast RSS feed named by the server config ("podcastUrl") and parses it with TikXml.
 * The feed is published as the audio feed and as the list of podcast feeds; its items become the
 * playable items of ContentManager.
 */
public final class AudioFeedRepository {

    public static final Companion Companion = new Companion();

    private static AudioFeedRepository instance;

    private final MutableLiveData<AudioFeed> audioFeed = new MutableLiveData<>();
    private final MutableLiveData<Boolean> reloadInProgress = new MutableLiveData<>(false);
    private final MutableLiveData<List<AudioFeed>> podcastItems = new MutableLiveData<>();
    private final TikXml tikXml = new TikXml.Builder().exceptionOnUnreadXml(false)
            .addTypeConverter(Date.class, new DateConverter()).build();

    public static final class Companion {
        public AudioFeedRepository getInstance() {
            synchronized (AudioFeedRepository.class) {
                if (instance == null) {
                    instance = new AudioFeedRepository();
                    instance.reload();
                }
                return instance;
            }
        }
    }

    public LiveData<AudioFeed> getAudioFeed() {
        return audioFeed;
    }

    public LiveData<Boolean> getReloadInProgress() {
        return reloadInProgress;
    }

    public LiveData<List<AudioFeed>> getPodcastItems() {
        return podcastItems;
    }

    public void reload() {
        AppState state = App.getInstance().getAppState();
        final String url = state != null && state.getData() != null ? state.getData().getParameter("podcastUrl") : null;
        if (url == null || url.isEmpty() || Boolean.TRUE.equals(reloadInProgress.getValue())) {
            return;
        }
        reloadInProgress.setValue(true);
        App.getSecondaryExecutor().execute(new Runnable() {
            @Override
            public void run() {
                AudioFeed feed = null;
                try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        feed = tikXml.read(response.body().source(), AudioFeed.class);
                    }
                } catch (Exception e) {
                    feed = null;
                }
                if (feed != null) {
                    ContentManager.get().setFeeds(feed, Collections.singletonList(feed));
                    audioFeed.postValue(feed);
                    podcastItems.postValue(new ArrayList<>(Collections.singletonList(feed)));
                }
                reloadInProgress.postValue(false);
            }
        });
    }
}
