package app.analytics;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

/**
 * Process-wide opt-in switch, read once from private preferences at init and defaulting to
 * defaultTrackingOn.
 */
public class TrackingManager {

    public interface Listener {
    }

    protected static boolean defaultTrackingOn = true;

    private static TrackingManager instance;
    private boolean trackingOn = false;
    private HashSet<Listener> listeners = new HashSet<Listener>();

    protected Application application;

    protected TrackingManager(Application application) {
        this.application = application;
        SharedPreferences settings = this.application.getSharedPreferences("prefTrackingManager", Context.MODE_PRIVATE);
        // The stored preference is only read here, so changes to it are seen on the next init.
        this.trackingOn = settings.getBoolean("prefTrackingIsOn", defaultTrackingOn);
    }

    public static TrackingManager getInstance() {
        return instance;
    }

    public static void init(Application application) {
        instance = new TrackingManager(application);
    }

    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    public boolean isTrackingDisabled() {
        return !this.trackingOn;
    }

    public boolean isTrackingEnabled() {
        return this.trackingOn;
    }

}
