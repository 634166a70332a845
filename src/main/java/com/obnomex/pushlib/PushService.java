/*
 * Firebase messaging service base that turns incoming data messages into notifications and keeps
 * the device's token registered with GcmPushManager. Subclasses supply the target activity, icon,
 * app name, suppression rule and a callback for each handled push. onCreate stores the
 * notification manager in a static field that showNotification and the channel helpers depend on.
 * For each message, onMessageReceived picks the body, sound mode, optional image and deep link
 * from the data map, builds a notification on a general or silent channel, posts it under one of
 * two fixed IDs, and then hands the message to onPushReceived.
 */
package com.obnomex.pushlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.push.BaseFirebaseMessagingService;
import com.obnomex.util.DebugLog;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public abstract class PushService extends BaseFirebaseMessagingService {

    /**
     * Set in onCreate; while it is null, the channel helpers return IDs without creating channels.
     */
    protected static NotificationManager notificationManager;

    protected static NotificationChannel generalChannel, silentChannel;

    /**
     * On Android 8 and later, creates the high-importance general channel once and caches it. A
     * null nm falls back to the stored manager; with no manager at all, the ID is returned without
     * creating the channel, so a later call can create it. Older versions use "miscellaneous".
     */
    public static String ensureGeneralChannelId(NotificationManager nm) {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(nm == null)
                nm = notificationManager;

            if(generalChannel != null)
                return generalChannel.getId();

            if(nm == null)
                return "my_channel_01";

            generalChannel = new NotificationChannel("my_channel_01",
                    "General messages", NotificationManager.IMPORTANCE_HIGH);
            generalChannel.setDescription("Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application");
            generalChannel.enableLights(true);
            // Configure the notification channel.
            generalChannel.enableVibration(true);

            nm.createNotificationChannel(generalChannel);

            return generalChannel.getId();
        } else {
            return "miscellaneous";
        }
    }

    /**
     * Same caching pattern for a quieter channel with no sound, vibration or badge, using only the
     * stored manager.
     */
    public static String ensureSilentChannelId() {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(silentChannel != null)
                return silentChannel.getId();

            if(notificationManager == null)
                return "my_channel_02";

            silentChannel = new NotificationChannel("my_channel_02",
                    "Silent messages", NotificationManager.IMPORTANCE_DEFAULT);
            silentChannel.setDescription("Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application");
            silentChannel.enableLights(true);
            // Configure the notification channel.
            silentChannel.setSound(null, null);
            silentChannel.setShowBadge(false);
            silentChannel.enableVibration(false);

            notificationManager.createNotificationChannel(silentChannel);

            return silentChannel.getId();
        } else {
            return "miscellaneous";
        }
    }

    private static Hashtable<String, Class<?>> classByFrom = new Hashtable<String, Class<?>>();

    /**
     * Fixed IDs, so a new notification of the same kind replaces the previous one: pushes with an
     * acction object use 123, all others 124.
     */
    public static int notificationIdDirect = 123;

    public static int notificationIdDefault = 124;

    protected String getDefaultBody() {
        return null;
    }

    public abstract Class<?> getTargetActivityClass();

    public abstract int getSmallIcon();

    /**
     * Adds ACTION_VIEW and the URI only when the acction object has a deeplink; otherwise the
     * intent just opens the target activity.
     */
    public Intent createIntent(Context context, Map<String, String> data) {
        Intent ni = new Intent(context,
                getTargetActivityClass());

        JSONObject actions = parseAction(data);

        if (actions != null) {
            String deeplink = actions.optString("deeplink", null);

            if (deeplink != null) {
                ni.setAction(Intent.ACTION_VIEW);
                ni.setData(Uri.parse(deeplink));
            }
        }

        return ni;
    }

    public abstract boolean shouldSuppressNotification();

    /**
     * Reads the "acction" value as a JSON object; a missing key or non-JSON text yields null.
     */
    public static JSONObject parseAction(Map<String, String> data) {
        try {
            String s = data.get("acction");

            JSONObject o = new JSONObject(s);

            return o;
        } catch (Throwable t) {

        }

        return null;
    }

    public static String getDefaultChannelId() {
        return ensureGeneralChannelId(null);
    }

    /**
     * Relies on onCreate having set notificationManager.
     */
    private void showNotification(Notification n, int id) {
        notificationManager.notify(id, n);
    }

    /**
     * Called for every message before the suppression check, so AutoDownloadService sees each push
     * even when nothing is shown.
     */
    public boolean isAutoDownloadMessage(Map<String, String> data) {
        if (AutoDownloadService.handlePush(data))
            return true;

        return false;
    }

    public abstract void onPushReceived(String message, Map<String, String> data);

    /**
     * Fetches the Firebase token asynchronously; on success forwards it to GcmPushManager when
     * that is initialised and notifies the app, and on failure does nothing. Errors thrown while
     * starting the fetch are logged.
     */
    public static void registerToken(final Context context) {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        if (GcmPushManager.getInstance() != null)
                            GcmPushManager.getInstance().registerToken(token);

                        App.getInstance().onStateChanged(token);
                    });
        } catch (Throwable t) {
            Log.e("PushService", "startServiceFailed!", t);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any message is handled, since showNotification and the silent channel
        // helper use this static manager.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Same forwarding as the listener in registerToken, for tokens Firebase issues or rotates.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        if (GcmPushManager.getInstance() != null)
            GcmPushManager.getInstance().registerToken(token);

        App.getInstance().onStateChanged(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        if (!AppConfig.isLive)
            DebugLog.logInfo("PushService", "PushService.onMessageReceivedwith: from=" + message.getFrom()
                    + "\nwith data=" + message.getData().toString());

        try {

            Class<?> sub = classByFrom.get(message.getFrom());

            if (sub != null) {
                Bundle extras = new Bundle();

                for (Map.Entry<String, String> entry : message.getData().entrySet()) {
                    extras.putString(entry.getKey(), entry.getValue());
                }

                extras.putString("from", message.getFrom());

                Intent ni = new Intent();
                ni.putExtras(extras);
                ni.setAction("com.google.android.c2dm.intent.RECEIVE");
                ni.setComponent(new ComponentName(App.getInstance(), sub));
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }

        String message2 = (message.getData().get("message"));

        // A missing or non-integer sound value keeps 1; only exactly 0 selects silent mode.
        int soundi = 1;

        try {
            soundi = Integer.parseInt(message.getData().get("sound"));
        } catch (Throwable e) {

        }

        String mediaUrl = null;

        try {
            mediaUrl = message.getData().get("media-url");
        } catch (Throwable t) {

        }

        // Body fallback order is "message", then getDefaultBody(), then the alert of the "apps"
        // JSON. If "apps" parses but has no alert, optString gives "", so a notification with
        // empty text is still built; if "apps" is missing, the body stays null and nothing is
        // shown.
        if (message2 == null || message2.length() == 0)
            message2 = getDefaultBody();

        if (message2 == null) {
            String store = message.getData().get("apps");

            try {
                JSONObject apps = new JSONObject(store);
                message2 = apps.optString("alert");
                apps.optInt("content-available", 0);
            } catch (Throwable t) {

            }

        }

        final JSONObject actions = parseAction(message.getData());

        // Evaluated before the check so the auto-download handler runs even when notifications are
        // suppressed.
        boolean autoDownload = isAutoDownloadMessage(message
                .getData());

        // When suppressed or handled as auto-download, neither a notification nor onPushReceived
        // happens.
        if (!shouldSuppressNotification() && !autoDownload) {

            if (message2 != null) {
                try {
                    String finalMsg = message2;
                    // A null app name leaves the ticker as the bare body, e.g. "Edition ready"
                    // instead of "App: Edition ready".
                    String title = getAppName(App.getInstance());

                    if (title != null)
                        finalMsg = title + ": " + finalMsg;

                    Intent pi = createIntent(App.getInstance(), message
                            .getData());

                    // Copies every data pair into the intent so the opened activity can read the
                    // raw push, followed by three marker extras.
                    for (Map.Entry<String, String> entry : message.getData().entrySet()) {
                        pi.putExtra(entry.getKey(), entry.getValue());
                    }

                    pi.putExtra("extraIsPushOriginatedIntent", true);
                    pi.putExtra("extraNotificationDisplayedTitle", title);
                    pi.putExtra("extraNotificationDisplayedMessage", message2);

                    // Request code -1 with the update flag: a matching existing PendingIntent has
                    // its extras replaced by the new ones.
                    PendingIntent intent = PendingIntent.getActivity(App.getInstance(), -1, pi,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                    // E.g. sound "0" uses the silent channel with lights only, while sound "2" or
                    // no sound uses the general channel with sound, vibration and lights.
                    final String channelId = soundi == 0 ? ensureSilentChannelId() :
                            getDefaultChannelId();

                    int notificationId = actions == null ? notificationIdDefault
                            : notificationIdDirect;

                    final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(App.getInstance(), channelId);
                    mBuilder.setWhen(System.currentTimeMillis());
                    mBuilder.setAutoCancel(true);

                    if (soundi == 0) {
                        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                        mBuilder.setSound(null);
                    } else {
                        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                                | Notification.DEFAULT_LIGHTS);
                    }

                    mBuilder.setTicker(finalMsg);

                    mBuilder.setContentTitle(title);
                    mBuilder.setContentText(message2);
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message2));
                    mBuilder.setContentIntent(intent);
                    mBuilder.setSmallIcon(getSmallIcon());

                    if (mediaUrl != null && mediaUrl.length() > 0) {

                        final int notId = notificationId;

                        // Loads the image as a bitmap, with its cache entry keyed by the URL.
                        com.bumptech.glide.Glide.with(App.getInstance().getApplicationContext())
                                .asBitmap()
                                .load(mediaUrl)
                                .signature(new com.bumptech.glide.signature.ObjectKey(mediaUrl))
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                                .into(
                                        new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {

                                            @Override
                                            public void onResourceReady(Bitmap resource,
                                                                        com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                                // bigLargeIcon(null) hides the large icon in the
                                                // expanded view, so the picture is not shown twice.
                                                mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(resource).bigLargeIcon(null));
                                                mBuilder.setLargeIcon(resource);
                                                // The notification is posted only from these
                                                // callbacks, so it appears only after the image load
                                                // has finished.
                                                showNotification(mBuilder.build(), notId);
                                            }

                                            @Override
                                            public void onLoadCleared(Drawable placeholder) {
                                                // Posts the notification as built so far when the
                                                // request is cleared.
                                                showNotification(mBuilder.build(), notId);
                                            }

                                            @Override
                                            public void onLoadFailed(Drawable errorDrawable) {
                                                // Posts without the image if it cannot be loaded.
                                                showNotification(mBuilder.build(), notId);
                                            }

                                        });

                    } else
                        showNotification(mBuilder.build(), notificationId);
                } catch (Exception e) {
                    Log.e("PushService", "Error showing push notification!", e);
                }
            }

            // Runs even when the body is null and nothing was shown; with an image it may run
            // before the notification appears.
            onPushReceived(message2, message.getData());
        }
    }

    /**
     * Supplies the notification title and ticker prefix; a null result leaves the title empty and
     * the ticker unprefixed.
     */
    public abstract String getAppName(Context appContext);

}
