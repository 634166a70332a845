/*
 * Decides when to show a rate-this-app dialog, using static state shared by all activities and
 * saving choices in the rpspstore shared preferences. onUserInteraction counts interactions while
 * prompting is enabled, allowed, not consumed and requiredVersion is at least minVersion, and
 * shows the dialog once the count reaches interactionThreshold and nextPromptTime has passed. Rate
 * now opens the store page and consumes the prompt, Later postpones it by snoozeMs, and Never
 * consumes it.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.util.AppStoreUtils;

import pay.res.AnalyticsEvents;

public class RateAppPrompt {

    // Counts user interactions and asks the user to rate the app once the threshold is reached
    private static boolean rateEnabled;
    private static boolean rateAllowed;
    /**
     * Starts consumed with a threshold of Integer.MAX_VALUE, so with these initial values
     * onUserInteraction returns before counting.
     */
    private static boolean promptConsumed = true;
    /**
     * Epoch milliseconds after which the prompt may show; 0 allows it at once.
     */
    private static long nextPromptTime;
    private static long snoozeMs;
    private static int interactionCount;
    private static int interactionThreshold = Integer.MAX_VALUE;
    private static int minVersion;
    private static int requiredVersion;

    /**
     * Marks the prompt done, saves the current version code as consumedVC and resets the stored
     * snooze time to 0.
     */
    private static void consumePrompt(Activity hostActivity) {
        promptConsumed = true;
        saveInt(hostActivity, "consumedVC", getVersionCode(hostActivity));
        saveLong(hostActivity, "timeToAllowMs", 0);
    }

    /**
     * runOnUiThread lets callers on any thread show the dialog; it cannot be cancelled, so the
     * user must pick a button, and Later appears only when snoozeMs is positive.
     */
    private static void showRatePrompt(final Activity hostActivity) {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(hostActivity);
                String title = hostActivity.getString(AnalyticsEvents.rateTitle);
                String app = hostActivity.getString(AnalyticsEvents.appName);
                // An empty title string leaves the dialog untitled; otherwise the app name fills
                // the title's format placeholder.
                if (title.length() > 0) dlgBuilder.setTitle(String.format(title, app));
                dlgBuilder.setMessage(AnalyticsEvents.rateMessage);
                dlgBuilder.setPositiveButton(AnalyticsEvents.rateNow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openStorePage(hostActivity);
                    }
                });
                if (snoozeMs > 0) {
                    dlgBuilder.setNeutralButton(AnalyticsEvents.rateLater, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            snoozePrompt(hostActivity);
                        }
                    });
                }
                dlgBuilder.setNegativeButton(AnalyticsEvents.rateNever, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        declinePrompt(hostActivity);
                    }
                });
                dlgBuilder.setCancelable(false);
                dlgBuilder.create().show();
            }
        });
    }

    /**
     * Returns 0 when the package lookup fails for any reason.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (Throwable tr) {}
        return 0;
    }

    /**
     * interactionCount is not reset, so with threshold 10 and snoozeMs 86400000 the prompt shows
     * at the 10th interaction and, after Later, at the first interaction one day on.
     */
    private static void snoozePrompt(Activity hostActivity) {
        nextPromptTime = System.currentTimeMillis() + snoozeMs;
        saveLong(hostActivity, "timeToAllowMs", nextPromptTime);
    }

    private static void declinePrompt(Activity hostActivity) {
        consumePrompt(hostActivity);
    }

    private static void openStorePage(Activity hostActivity) {
        try {
            // consumePrompt runs only if startActivity did not throw, so a failed store launch
            // leaves the prompt active.
            hostActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppStoreUtils.storeUrl(App.getInstance().isDemoMode(), hostActivity.getPackageName()))));
            consumePrompt(hostActivity);
        }
        catch (Throwable tr) {}
    }

    public static void onUserInteraction(Activity hostActivity) {
        if (!rateEnabled || promptConsumed || !rateAllowed || requiredVersion < minVersion) return;
        interactionCount ++;
        Log.i("rate", "onUserInteractionCount="+interactionCount);
        if (interactionCount >= interactionThreshold && System.currentTimeMillis() > nextPromptTime) {
            showRatePrompt(hostActivity);
        }
    }

    private static void saveInt(Context context, String name, int value) {
        SharedPreferences prefs = context.getSharedPreferences("rpspstore", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(name, value);
        // commit writes synchronously before returning.
        ed.commit();
    }

    private static void saveLong(Context context, String name, long value) {
        SharedPreferences prefs = context.getSharedPreferences("rpspstore", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong(name, value);
        ed.commit();
    }
}
