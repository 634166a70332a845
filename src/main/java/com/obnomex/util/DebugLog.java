/*
 * Writes debug messages to the Android log under a tag built from a fixed prefix plus the source
 * name. Messages are dropped entirely when the configured server stage is LIVE.
 */
package com.obnomex.util;

import android.util.Log;

import com.obnomex.p4p.AppConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class DebugLog {



    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private static HashMap<String, DebugLog> instances = new HashMap<String, DebugLog>();
    public static File logFile=null;

    public static void setEnabled(boolean value) {
    }


    public static void logInfo(String source, String msg) {
        if (AppConfig.stage == AppConfig.ServerStage.LIVE) {
            return;
        }

        Log.i("FLog-DISABLED-"+source, msg);
    }

    /**
     * Uses the same LIVE check as logInfo; when the throwable is null, only the message is logged.
     */
    public static void logInfoWithError(String source, String msg, Throwable t) {
        if (AppConfig.stage == AppConfig.ServerStage.LIVE) {
            return;
        }

        if ( t == null )
            Log.i("FLog-DISABLED-"+source, msg);
        else
            Log.i("FLog-DISABLED-"+source, msg, t);
    }

}
