/*
 * Keeps one application-wide broadcast receiver that tracks connectivity changes, classifies the
 * active network into a NetworkType and posts that type as an event. init stores the application
 * context first and then creates the single instance, whose constructor registers it for the
 * connectivity broadcast. getInstance returns null until init has run. Connected and available
 * checks go through a replaceable NetworkChecker, and the default one treats any connected network
 * as both.
 */
package com.obnomex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.events.EventPoster;

public class NetworkMonitor extends BroadcastReceiver {

    public enum NetworkType {NONE, MOBILE, WIFI, ETHERNET, BLUETOOTH, OTHER};

    private static NetworkMonitor instance;
    private static Context appContext;

    /**
     * Decides isConnected and isAvailable; the constructor sets it to the default checker.
     */
    protected NetworkChecker checker;

    /**
     * Relies on appContext already being set, which init does before constructing. Registration
     * uses the application context, not the caller's context.
     */
    protected NetworkMonitor(){
        appContext.registerReceiver(this, createFilter());

        checker = new DefaultNetworkChecker();
    }

    public static NetworkMonitor getInstance() {
        return instance;
    }

    private IntentFilter createFilter() {
        IntentFilter f = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        return f;
    }

    /**
     * A null or disconnected info maps to NONE. A connected network is matched against the listed
     * connection types in order, and any other type becomes OTHER.
     */
    private NetworkType toNetworkType(NetworkInfo ni){

        if (ni != null &&  ni.isConnected())  {

            if ( ni.getType() == ConnectivityManager.TYPE_ETHERNET ) {
                return NetworkType.ETHERNET;
            }
            if ( ni.getType() == ConnectivityManager.TYPE_WIFI ) {
                return NetworkType.WIFI;
            }
            if ( ni.getType() == ConnectivityManager.TYPE_BLUETOOTH ) {
                return NetworkType.BLUETOOTH;
            }
            if ( ni.getType() == ConnectivityManager.TYPE_MOBILE ) {
                return NetworkType.MOBILE;

            }
            return NetworkType.OTHER;
        }
        return NetworkType.NONE;
    }


    /**
     * Repeated calls keep the first context and the first instance, so the receiver is registered
     * only once.
     */
    public static void init(Context c) {
        if (appContext == null)
        appContext = c.getApplicationContext();

        if (instance==null)
            instance = new NetworkMonitor();


    }

    /**Returns string presentation of given network type suitable for use in logging */
    public static String typeName(NetworkType type) {
        switch (type) {

            case NONE : return "NONE";
            case MOBILE: return "MOBILE";
            case WIFI: return "WIFI";
            case ETHERNET: return "ETHERNET";
            case BLUETOOTH: return "BLUETOOTH";
            default : return "OTHER";
        }
    }

    protected ConnectivityManager getConnectivityManager() {
        return  (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

    }

    /**Returns current network interface*/
    public NetworkType getNetworkType() {
        ConnectivityManager cm = getConnectivityManager();
        return toNetworkType(cm.getActiveNetworkInfo());
    }

    public boolean isConnected() {
        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // The type is derived from the same NetworkInfo that is passed to the checker, so both
        // work from one snapshot.
        return checker.isConnected(toNetworkType(ni), ni);
    }

    public boolean isAvailable() {
        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return checker.isAvailable(toNetworkType(ni), ni);
    }

    @Override
    public void onReceive(Context context, Intent intent){
        try {


            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                DebugLog.logInfo("NetworkMonitor", "Invalid broadcast received: " + intent.getAction());
                return;
            }

            // Skip the update while a network exists but is not connected,
            // unless the broadcast reports that there is no connectivity
            NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
            if (networkInfo != null && !networkInfo.isConnected()) {
                if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
                    return;
            }

            // getNetworkType queries the active network again instead of reusing networkInfo.
            NetworkType type = getNetworkType();

            DebugLog.logInfo("NetworkMonitor", "NETWORK_STATUS_UPDATE: "+typeName(type));
            // Subscribers receive the NetworkType as the event payload; NONE is posted when no
            // network is connected.
            EventPoster.post("evNetworkMonitorStatusUpdate", type);
        }
        catch (Throwable t) {
            // Any exception during handling, including one from a null action, is logged and not
            // rethrown from the receiver.
            DebugLog.logInfoWithError("NetworkMonitor", "Error handling nm broadcast", t);
        }
    }

    public static interface NetworkChecker {
        boolean isConnected (NetworkType ntype, NetworkInfo ni);
        boolean isAvailable(NetworkType t, NetworkInfo ni);
    }

    class DefaultNetworkChecker implements NetworkChecker {


        @Override
        public boolean isAvailable(NetworkType t, NetworkInfo ni) {
            return isConnected(t,ni);
        }

        @Override
        public boolean isConnected(NetworkType t, NetworkInfo ni) {
            // Every type except NONE counts, so in this checker availability equals connectivity.
            return t != NetworkType.NONE;
        }
    }

}
