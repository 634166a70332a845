/*
 * Caches the device's push token and push-enabled flag in a CacheFile, with slot 1 holding the
 * flag and slot 2 the token, and syncs both with the push server. init creates the single instance
 * and loads it, falling back to the shared push cache file. Each server call runs on its own
 * thread, sends an opcode to pushServerUrl, and changes and saves local state only when the JSON
 * reply has errorCode OK. Because calls return before their request ends, results reach callers
 * through posted events and optional callbacks.
 */
package com.obnomex.pushlib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.CacheFiles;
import com.obnomex.util.CacheFile;
import com.obnomex.util.HttpClient;

import java.net.URLEncoder;

import org.json.JSONObject;

public class GcmPushManager extends CacheFile {

    /**
     * Replaced on every init call; null before the first one.
     */
    private static GcmPushManager instance;

    public static GcmPushManager getInstance() {
        return instance;
    }

    protected GcmPushManager(String providerUrl, byte[] deviceHash) {
        super(providerUrl, deviceHash);
    }

    public static boolean init(String providerUrl, byte[] deviceHash) {
        instance = new GcmPushManager(providerUrl, deviceHash);
        return instance.load();
    }

    /**
     * Held as null when absent; save writes it as "" and load turns "" back into null.
     */
    private String pushToken;
    // As in load(), a missing value (no cache file yet) means enabled.
    private volatile boolean pushEnabled = true;

    /**
     * Returns the flag as cached at call time; the refreshed value is delivered only through
     * evPushStateUpdated or a callback.
     */
    public boolean isPushEnabledAfterRefresh() {
        return refreshPushState(null);
    }

    /**
     * Returns the cached flag immediately. The thread does nothing when no push server URL is set.
     * On an OK reply, a state of "true" in any letter case means enabled and anything else
     * disabled; the thread then saves, posts evPushStateUpdated and calls the callback on itself.
     * Failures are only logged, with no event or callback.
     */
    public boolean refreshPushState(final PushStateCallback result) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (App.getInstance() == null
                            || App.getInstance().getAppState() == null
                            || App.getInstance().getAppState().getData() == null
                            || App.getInstance().getAppState().getData()
                            .getPushServerUrl() == null
                            || App.getInstance().getAppState().getData()
                            .getPushServerUrl().length() == 0)
                        return;

                    boolean newsstand = AppConfig.instance.isNewsstand;

                    // E.g. agent "x" and not newsstand give
                    // "opcode=getpushstate&appid=x&newsstand=0".
                    String params = "opcode=getpushstate&appid=" + URLEncoder
                            .encode(AppConfig.instance.getDefaultAgent(), "utf-8");
                    params += "&newsstand=" + (newsstand ? "1" : "0");

                    HttpClient.HttpResponse<String> resp = HttpClient
                            .getText(App.getInstance().getAppState().getData()
                                    .getPushServerUrl()
                                    + "?" + params);

                    if (resp.isOk()) {
                        String r = resp.getBody();
                        JSONObject o = new JSONObject(r);
                        // A reply without errorCode makes getString throw, which ends in the log
                        // call below.
                        if (o.getString("errorCode").equalsIgnoreCase("OK")) {
                            boolean pushEnabled = o.getString("state")
                                    .equalsIgnoreCase("true");
                            GcmPushManager.this.pushEnabled = pushEnabled;
                            save();
                            EventPoster.post("evPushStateUpdated", new Boolean(
                                    GcmPushManager.this.pushEnabled));
                            if (result != null)
                                result.onResult(GcmPushManager.this.pushEnabled);
                        }
                    }
                } catch (Exception ex) {
                    Log.e("GCMPushManager", "getCurrentPushState FAILED", ex);
                }
            }
        });

        t.start();

        return pushEnabled;
    }

    public interface PushStateCallback {
        void onResult(boolean pushEnabled);
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    /**
     * Stores and saves the token only after an OK reply; any failure keeps the old token and is
     * ignored.
     */
    public void registerToken(final String token) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (App.getInstance() == null
                            || App.getInstance().getAppState() == null
                            || App.getInstance().getAppState().getData() == null
                            || App.getInstance().getAppState().getData()
                            .getPushServerUrl() == null
                            || App.getInstance().getAppState().getData()
                            .getPushServerUrl().length() == 0)
                        return;

                    boolean newsstand = AppConfig.instance.isNewsstand;

                    String appid = URLEncoder.encode(AppConfig.instance
                            .getDefaultAgent(), "utf-8");
                    String params = "opcode=register&token=" + URLEncoder.encode(token)
                            + "&appid=" + appid;
                    params += "&newsstand=" + (newsstand ? "1" : "0");

                    HttpClient.HttpResponse<String> resp = HttpClient
                            .getText(App.getInstance().getAppState().getData()
                                    .getPushServerUrl()
                                    + "?" + params);

                    if (resp.isOk()) {
                        String r = resp.getBody();
                        JSONObject o = new JSONObject(r);
                        if (o.getString("errorCode").equalsIgnoreCase("OK")) {
                            pushToken = token;
                            save();
                        }
                    }
                } catch (Exception ignored) {
                }
            }

        });

        t.start();
    }

    /**
     * Does nothing for a null activity, below Android 13 or when permission is already granted;
     * the answer arrives in the activity's onRequestPermissionsResult with this request code.
     */
    public void requestNotificationPermission(Activity activity) {
        if (activity == null) {
            return;
        }

        // Check if the version of Android is 13 (API level 33) or higher
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        // Check if the permission is already granted
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Request the permission
        activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 192837);
    }

    /**
     * Reads its own file first, then the shared push cache; a missing flag reads as enabled.
     * Returns false with the fields unchanged when neither source loads.
     */
    @Override
    public synchronized boolean load() {
        boolean ok = super.load();

        if (!ok)
            ok = loadFrom(CacheFiles.getInstance().getPushCache());

        if (ok) {
            pushToken = getString(2, null);
            if (pushToken != null && pushToken.length() == 0)
                pushToken = null;

            pushEnabled = getBool(1, true);

            return true;
        } else
            return false;
    }

    public void setPushEnabled(boolean pushEnabled) {
        setPushStateRemote(pushEnabled, null);
    }

    /**
     * On an OK reply stores the flag, saves, posts evPushStateSaved and calls the callback on the
     * request thread. A failed HTTP call, non-OK reply or exception posts evPushStateSaveFailed
     * with the unchanged flag. With no push server URL it returns before either event.
     */
    public void setPushStateRemote(final boolean pushEnabled,
                                   final PushStateCallback result) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (App.getInstance() == null
                            || App.getInstance().getAppState() == null
                            || App.getInstance().getAppState().getData() == null
                            || App.getInstance().getAppState().getData()
                            .getPushServerUrl() == null
                            || App.getInstance().getAppState().getData()
                            .getPushServerUrl().length() == 0)
                        return;

                    boolean newsstand = AppConfig.instance.isNewsstand;

                    String appid = URLEncoder.encode(AppConfig.instance
                            .getDefaultAgent(), "utf-8");
                    String params = "opcode="
                            + (pushEnabled ? "setpushstateon" : "setpushstateoff")
                            + "&appid="
                            + appid
                            + "&newsstand="
                            + (newsstand ? "1" : "0");

                    HttpClient.HttpResponse<String> resp = HttpClient.getText(
                            App.getInstance().getAppState().getData()
                                    .getPushServerUrl()
                                    + "?" + params);

                    if (resp.isOk()) {
                        String r = resp.getBody();
                        JSONObject o = new JSONObject(r);
                        if (o.getString("errorCode").equalsIgnoreCase("OK")) {
                            // The requested state is kept only once the server has confirmed it.
                            GcmPushManager.this.pushEnabled = pushEnabled;
                            save();
                            EventPoster.post("evPushStateSaved", new Boolean(
                                    GcmPushManager.this.pushEnabled));
                            if (result != null)
                                result.onResult(GcmPushManager.this.pushEnabled);
                            // Skips the failure event posted below.
                            return;
                        }
                    }
                } catch (Exception ignored) {
                }

                EventPoster.post("evPushStateSaveFailed", new Boolean(
                        GcmPushManager.this.pushEnabled));
            }

        });

        t.start();
    }

    /**
     * Synchronized with load because request threads call it; returns false on any failure,
     * including one in the base write.
     */
    @Override
    public synchronized boolean save() {
        try {
            setString(2, pushToken != null ? pushToken : "");
            setBool(1, pushEnabled);
            return super.save();
        } catch (Throwable e) {

        }

        return false;
    }

}
