package com.obnomex.p4p.inappmsg;

import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.util.HttpClient;

import okhttp3.OkHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Manager for fetching an caching in-app messages for the current app+user
 */
public class InappMessageManager {
    private static boolean initialized;  // Set once init() succeeded, all calls are ignored before

    /**
     * "Singleton"-Instance of the manager class, contains physical/offline message cache.
     */
    private static InappMessageManager instance;

    /**
     * Returns the singleton of this manager. Call {@link #init(String, String, int)} before!
     *
     * @return singleton
     */
    public static InappMessageManager getInstance() {
        // Creating the instance here does not initialize it; without init() the cache stays null
        // and the guarded methods return early.
        if (instance == null) instance = new InappMessageManager();
        return instance;
    }

    //== Instance ======================================================================================================================================================================

    private InappMessageController cache;
    private      File              directory;  // root for stored msgs

    /**
     * Simple singleton pattern, preferably use {@link #getInstance()} to retrieve central manager instance after {@link #init(String, String, int)} has been called
     *
     * @see #getInstance()
     */
    private InappMessageManager() {
    }

    /**
     * Creates a new HTTP client for submitting/fetching messages
     *
     * @return client
     */
    static OkHttpClient createConnection() {
        return HttpClient.getDefaultClient();
    }

    /**
     * Initialized in-app messaging and MUST be called NOW or else no messages will be stored!
     *
     * @param registerUrl DNS of registration service, cannot be empty
     * @param secret      shared secret for registrations, cannot be empty
     * @return {@code true} if entry points seem valid. However, does NOT validate against server, that is first carried out on first request or when calling {@link #fetchMessages(InappListener,
     * boolean)}
     * @see #fetchMessages(InappListener, boolean)
     * @see ClientSettings#getDeviceHash()
     */
    public static boolean init(String registerUrl, String secret, int inAppMessageCacheSize) {
        // Both entry points must be non-empty; on failure nothing is set up and every instance
        // method stays a no-op because initialized remains false.
        if (TextUtils.isEmpty(registerUrl) || TextUtils.isEmpty(secret)) return false;
        String deviceHash = ClientSettings.getInstance().getDeviceHash();
        // The cache folder name is an md5 of the device hash plus a fixed suffix, so each device
        // hash gets its own folder under the storage root.
        deviceHash = ClientSettings.md5(deviceHash + ".iamsg");
        final File dir = new File(App.getInstance().getStorageDir(), deviceHash);
        // Whether the folder already exists is passed in, so the controller can tell a fresh
        // install from a previous session's cache.
        final InappMessageController cache = new InappMessageController(dir.getAbsolutePath(), AppConfig.instance.encryptWithCacheKey(ClientSettings.getInstance().getDeviceHash()),
                registerUrl, secret, dir.exists(), inAppMessageCacheSize);
        // init replaces any instance made earlier by getInstance(), so a reference taken before
        // init keeps a null cache and must not be reused.
        instance = new InappMessageManager();
        instance.cache = cache;
        // This directory is separate from the md5-named cache folder above; getDirectory() returns
        // this one.
        instance.directory = new File(App.getInstance().getStorageDir(), ".inappmsgs");
        if (!instance.directory.isDirectory()) instance.directory.mkdirs();
        // The flag must be set before loadMessages, which returns immediately while initialized is
        // false.
        initialized = true;
        instance.loadMessages(null);  // Self init... pre-filling cache from previous session
        return true;
    }

    /** Returns {@code true} after this manager has internally been {@link #init(String, String, int)}-ialized */
    public static boolean isInitialized() {
        return initialized != false;
    }

    // Instance -------------------------------------------------------------------------------------------------------

    public void storeMessage(InappListener listener, final InappMessage msg) {
        storeMessageFlagged(listener, msg, false);
    }

    /**
     * With interrupting false this behaves as storeMessage; the device hash is read on each call,
     * so a changed hash applies to the next send.
     */
    public void storeMessageFlagged(final InappListener listener, final InappMessage msg, final boolean interrupting) {
        if (!initialized) return;
        String udid = ClientSettings.getInstance().getDeviceHash();
        cache.syncMessage(listener, AppConfig.instance.getDefaultAgent(), udid, msg, interrupting);
    }

    /**
     * Reloads and returns the current message-cache.<br/>
     * Note: a call to {@link #fetchMessages(InappListener, boolean)} may change the content of the list later.
     */
    public List<InappMessage> getAllMessages() {
        // Returns a new empty list before init, never null, so callers can iterate without
        // checking.
        if (!initialized) return new ArrayList<>(1);
        // Reloads from storage on each call, so the list reflects the last saved state and not
        // only this session's in-memory changes.
        loadMessages(null);
        return cache.getMessages();
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * Unlike getAllMessages, this does not reload first and reads what the cache currently holds.
     */
    public List<InappMessage> getPendingMessages() {
        if (!initialized) return new ArrayList<>(1);
        return cache.getPendingMessages();
    }

    /**
     * Retrieves and caches pending messages for the current device-tracking/deviceHash
     *
     * @param cb         Messages will be loaded asynchronously, retrieving callback
     * @param ignoreRule Use default cache-rule (false) or ignore it if true
     * @see ClientSettings#getDeviceHash()
     */
    public void fetchMessages(InappListener cb, boolean ignoreRule) {
        if (!initialized) return;
        String udid = ClientSettings.getInstance().getDeviceHash();
        cache.fetch(cb, AppConfig.instance.getDefaultAgent(), udid, ignoreRule);
    }

    /**
     * Shortcut for {@link #fetchMessages(InappListener, boolean)} without callback, it will be called with ignoreCache=true<br/>
     * The API call is non-blocking and may update {@link #getAllMessages()} sometime later
     *
     * @see #fetchMessages(InappListener, boolean)
     */
    public void refreshMessages() {
        if (!initialized) return;
        fetchMessages(null, true);
    }

    /**
     * A null callback is passed from init and getAllMessages.
     */
    public void loadMessages(InappListener cb) {
        if (!initialized) return;
        String udid = ClientSettings.getInstance().getDeviceHash();
        cache.syncAll(cb, AppConfig.instance.getDefaultAgent(), udid);
    }


}
