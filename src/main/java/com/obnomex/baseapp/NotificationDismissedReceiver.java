/*
 * Stops the app's audio player when this broadcast arrives; any Throwable from getting or stopping
 * it is ignored.
 */
package com.obnomex.baseapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Play button notification dismissed
 */

public class NotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            BaseApp.getInstance().getAudioPlayer().stop();
        } catch (Throwable t) {
        }
    }
}
