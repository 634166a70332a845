package app.analytics;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

/**
 * Process-wide opt-in switch, read from private preferences at init (defaulting to
 * defaultTrackingOn) and set when the user's choice changes.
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
        // Read at init; a later change of the user's choice comes in through setTrackingEnabled.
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

    public void setTrackingEnabled(boolean trackingOn) {
        this.trackingOn = trackingOn;
    }

}
