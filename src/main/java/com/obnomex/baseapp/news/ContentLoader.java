/*
 * Loads content models in the background and announces progress through the event bus. A subclass
 * supplies `loadModel()`, and a caller starts it with `load()`, which runs the instance once on a
 * single-thread executor named after the class, so loaders of the same class run one at a time.
 * `run()` moves the state from LOADING to the result of `loadModel()`, stores LOADED instances in
 * a static map that `getLoaded` reads, and posts a started and a finished event around the work.
 */
package com.obnomex.baseapp.news;

import com.obnomex.events.EventPoster;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class ContentLoader implements Runnable {

    public enum LoadState {
        CREATED,
        SCHEDULED,
        LOADING,
        LOADED,
        POSTPONED,
        ERROR;
    }

    /**
     * One executor per name, created on first request. Each is single-threaded, so tasks sent
     * under the same name run one after another in submission order.
     */
    private static HashMap<String, ScheduledExecutorService> executors = new HashMap<String, ScheduledExecutorService>();
    /**
     * Holds the most recent LOADED instance for each class name. A later successful load of
     * another instance of the same class replaces the earlier entry.
     */
    private static HashMap<String, ContentLoader> loadedModels = new HashMap<String, ContentLoader>();

    private LoadState state = LoadState.CREATED;

    public abstract LoadState loadModel();

    public static <T extends ContentLoader> T getLoaded(Class<T> modelClass) {
        synchronized (loadedModels) {
            return (T) loadedModels.get(modelClass.getName());
        }
    }

    public static ScheduledExecutorService getExecutor(String executorName) {
        ScheduledExecutorService service = executors.get(executorName);
        if (service == null) {
            service = Executors.newSingleThreadScheduledExecutor();
            executors.put(executorName, service);
        }
        return service;
    }

    public String getKey() {
        return getClass().getName();
    }

    public boolean isLoaded() {
        return state == LoadState.LOADED;
    }

    /**
     * Only the first call on an instance schedules work; every later call returns false, even
     * after ERROR, so a failed loader needs a new instance. `synchronized` keeps two threads from
     * both passing the CREATED check.
     */
    public synchronized boolean load() {
        if (state != LoadState.CREATED) return false;
        state = LoadState.SCHEDULED;

        getExecutor(getKey()).execute(this);
        return true;
    }

    @Override
    public final void run() {
        try {
            state = LoadState.LOADING;
            EventPoster.post("evModelLoadingStarted", this);
            state = loadModel();
            // A subclass returning any other state, such as CREATED or LOADING, reaches the throw
            // below, which the catch turns into ERROR.
            if (state == LoadState.LOADED || state == LoadState.POSTPONED || state == LoadState.ERROR) {
                if (state == LoadState.LOADED) {
                    synchronized (loadedModels) {
                        loadedModels.put(getClass().getName(), this);
                    }
                }
            } else {
                throw new IllegalStateException("loadModel() implementation can only return one of: State.LOADED or State.POSTPONED or State.ERROR");
            }
        } catch (Throwable e) {
            state = LoadState.ERROR;
        }
        // Posted after success, postponement or failure alike, so listeners read the outcome from
        // `isLoaded()` or the state rather than from the event itself.
        EventPoster.post("evModelLoadingFinished", this);
    }
}
