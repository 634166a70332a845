/*
 * Keeps the direct-push channel list and each channel's subscription choice in a private
 * preferences store, and syncs both with the push server. updateFromSession creates or replaces
 * the single static instance when the stripped server URL changes, registers the Firebase token,
 * and refreshes when the URL changed or no channel list is cached. A refresh runs ChannelsSyncTask
 * in the background: it downloads the list and caches it as raw JSON, then sends all locally
 * subscribed IDs in one bulk request and posts evPushchannelsUpdate. Subscription state is read
 * from preferences rather than channel fields, so it survives restarts.
 */
package com.obnomex.pushlib;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.util.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectPushManager implements EventReceiver {

    /**
     * Each false push-state event handled in uiEvent uses one, so at most five re-enables are
     * scheduled per instance.
     */
    protected int refreshRetries = 5;

    /**
     * The preference key is built from the ID, e.g. ID "news" gives "prefChannelSubscribed-news".
     */
    public class PushChannel {

        protected String channelId, prefKey;

        /**
         * The server's flag is stored only if no value exists yet, so a choice the user already
         * made survives later server responses.
         */
        public PushChannel(String id, String title, boolean subscribed) {
            this.channelId = id;
            this.prefKey = "prefChannelSubscribed-" + id;
            this.channelName = title;
            this.subscribed = subscribed;

            persistDefault();
        }

        protected String channelName;
        protected boolean subscribed;

        /**
         * For IDs not in the cached list: no name, subscribed by default, and that default is
         * stored if no preference exists.
         */
        public PushChannel(String channelId) {
            this.channelId = channelId;
            this.prefKey = "prefChannelSubscribed-" + channelId;

            this.channelName = null;
            this.subscribedDefault = true;
            this.subscribed = true;

            persistDefault();
        }

        /**
         * This initializer runs before either constructor body, so only the one-argument
         * constructor ends up with true.
         */
        protected boolean subscribedDefault = false;

        public String getId() {
            return channelId;
        }

        protected String getPrefKey() {
            return prefKey;
        }

        /**
         * Reads the preference, not the subscribed field, and gives false when no key is stored.
         */
        public synchronized boolean isSubscribed() {
            SharedPreferences prefs = getPrefs();
            return prefs.getBoolean(getPrefKey(), false);
        }

        public void persistDefault() {
            if (!getPrefs().contains(getPrefKey()))
                getPrefsEditor().putBoolean(getPrefKey(), subscribed).commit();
        }

        /**
         * Updates only the preference; the server learns the choice at the next ChannelsSyncTask
         * bulk request.
         */
        public void setSubscribed(boolean subscribed) {
            getPrefsEditor().putBoolean(getPrefKey(), subscribed)
                    .commit();
        }

    }

    protected String baseUrl;

    /**
     * Removes every "/mobile", e.g. "host/mobile/api" becomes "host/api"; updateFromSession
     * compares URLs in this form.
     */
    protected DirectPushManager(String baseUrl) {
        this.baseUrl = baseUrl.replace("/mobile", "");
    }

    protected static DirectPushManager instance;

    private static SharedPreferences.Editor getPrefsEditor() {
        return getPrefs().edit();
    }

    public static DirectPushManager getInstance() {
        return instance;
    }

    private static SharedPreferences getPrefs() {
        return App.getInstance().getSharedPreferences("prefStoreDirectPushManager",
                Context.MODE_PRIVATE);
    }

    /**
     * Any failure, including a missing push URL, is swallowed, so the result is true in every
     * case. Token registration runs whenever the URL was read without error, before the refresh.
     */
    public static boolean updateFromSession(AppState state) {
        try {
            String baseUrl = state.getData().getPushServerUrl();

            boolean needsR = false;

            if (instance == null || !instance.baseUrl.equals(baseUrl.replace("/mobile", ""))) {
                needsR = true;
                instance = new DirectPushManager(baseUrl);

                EventPoster.post("evPushStateUpdated", instance);
            }

            if (!getPrefs().contains("prefLastPushChannelsResponse"))
                needsR = true;

            PushService.registerToken(App.getInstance());

            if (needsR)
                instance.refreshChannels();

        } catch (Throwable t) {

        }

        return true;
    }

    /**
     * Parsing comes first, so malformed JSON leaves both the list and the cache unchanged;
     * persistDefault in the loop writes nothing new, since each constructor already stored its
     * default.
     */
    private synchronized void saveChannelsResponse(String s) {
        try {
            channels = parseChannels(s);
            channelMap = new HashMap<String, DirectPushManager.PushChannel>();

            for (PushChannel c : channels) {
                c.persistDefault();
                channelMap.put(c.getId(), c);
            }

            getPrefsEditor().putString("prefLastPushChannelsResponse", s)
                    .commit();
        } catch (Throwable t) {

        }
    }

    /**
     * E.g. base "B", appid "a", udid "d", lang "en" gives
     * "B/directpush/puchannel?appid=a&udid=d&lang=en"; a null lang leaves the parameter out.
     */
    protected String buildSubscribeUrl(String appid, String udid, String lang) {
        String url = baseUrl + "/directpush/puchannel?appid=" + appid;
        url += "&udid=" + udid;

        if (lang != null)
            url += "&lang=" + lang;

        return url;
    }

    protected String buildBulkSubscribeUrl(String appid, String udid,
                                           String joinedList) {
        String url = baseUrl + "/directpush/puchannel?appid=" + appid;
        url += "&udid=" + udid;
        url += "&opcode=bulksubscribe&channel=" + joinedList;

        return url;
    }

    protected List<PushChannel> channels;
    protected Map<String, PushChannel> channelMap;

    /**
     * An unknown ID yields a fresh channel, subscribed by default, that is not added to the list.
     */
    public PushChannel getChannel(String channelId) {
        List<PushChannel> channels = getChannels();

        for (int i = 0; i < channels.size(); i++) {
            PushChannel channel = channels.get(i);

            if (channel.getId().equals(channelId))
                return channel;
        }

        return new PushChannel(channelId);
    }

    /**
     * Lazily parses the cached response, using "[]" when none exists; channelMap is only reset
     * here, not filled. Any parse failure ends in an empty list, so the result is never null.
     */
    public synchronized List<PushChannel> getChannels() {
        try {
            if (channels == null) {
                SharedPreferences prefs = getPrefs();
                String defCache = "[]";

                channels = parseChannels(prefs.getString(
                        "prefLastPushChannelsResponse", defCache));

                channelMap = new HashMap<String, DirectPushManager.PushChannel>();
            }

        } catch (Throwable t) {

        }

        if (channels == null) {
            channels = new ArrayList<DirectPushManager.PushChannel>();
            channelMap = new HashMap<String, DirectPushManager.PushChannel>();
        }

        return channels;
    }

    /**
     * Each element is read as text and parsed again as an object; a missing id or name aborts the
     * whole list, while a missing subscribed flag means false.
     */
    protected List<PushChannel> parseChannels(String s) throws JSONException {
        List<PushChannel> channels = new ArrayList<PushChannel>();

        JSONArray ar = new JSONArray(s);

        for (int i = 0; i < ar.length(); i++) {
            JSONObject ob = new JSONObject(ar.getString(i));
            channels.add(new PushChannel(ob.getString("id"), ob
                    .getString("name"), ob.optBoolean("subscribed", false)));
        }

        return channels;
    }

    /**
     * Returns the current list at once; the synced list arrives later through
     * evPushchannelsUpdate. Returns null when there is no app state or on failure.
     */
    public List<PushChannel> refreshChannels() {
        try {
            if (App.getInstance().getAppState() == null)
                return null;

            ChannelsSyncTask task = new ChannelsSyncTask();
            task.executeOnAppExecutor();

            return getChannels();
        } catch (Throwable t) {

        }

        return null;
    }

    /**
     * The download precedes the bulk request, so newly listed channels get their stored default
     * and are included in it.
     */
    class ChannelsSyncTask extends P4PAsyncTask {

        @Override
        protected Boolean runTask() {
            String appid = AppConfig.instance.getOverrideAgent();
            String udid = ClientSettings.getInstance().getDeviceHash();
            String lang = App.getInstance().getRestoreText();
            String url = buildSubscribeUrl(appid, udid, lang);

            StringBuilder bulk = new StringBuilder();

            try {
                HttpClient.HttpResponse<String> res = HttpClient.getText(
                        url);

                if (res.isOk()) {
                    String s = res.getBody();
                    saveChannelsResponse(s);
                }

                List<PushChannel> channels = getChannels();
                for (int i = 0; i < channels.size(); i++) {
                    PushChannel channel = channels.get(i);
                    if (channel.isSubscribed()) {
                        bulk.append(channel.getId()).append(',');
                    }
                }

                // Subscribed "a" and "c" give "a,c," and then "a,c".
                if (bulk.length() > 0)
                    bulk.deleteCharAt(bulk.length() - 1);

                String jointChannels = bulk.toString();
                String bulkUrl = buildBulkSubscribeUrl(appid, udid,
                        jointChannels);

                // Sent even with an empty list or after a non-OK download; only this reply decides
                // the result.
                res = HttpClient
                        .getText(bulkUrl);

                if (res.isOk()) {
                    return true;
                }

            } catch (Exception e) {

            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Posts the current list even when the task failed.
            super.onPostExecute(result);

            EventPoster.post("evPushchannelsUpdate", getChannels());
        }
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // Only a false push state counts: while retries remain, it schedules GcmPushManager to
        // turn push on again after five minutes and reports the event as handled.
        if (event.equals("evPushStateUpdated") && !(boolean) data) {
            if (refreshRetries > 0) {
                refreshRetries--;

                App.getInstance().getPrimaryExecutor().schedule(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            GcmPushManager.getInstance().setPushEnabled(true);
                        } catch (Throwable t) {

                        }
                    }
                }, 5, TimeUnit.MINUTES);

                return true;
            }
        }

        return false;
    }

}
