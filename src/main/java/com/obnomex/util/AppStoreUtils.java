/*
 * Builds store page URLs for a package name, and looks up the running-process entry that belongs
 * to the calling process.
 */
package com.obnomex.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/** Store links and process helpers */
public class AppStoreUtils {

    public static final String googlePlayUrl(String pkg) {
        return "https://play.google.com/store/apps/details?id="+pkg;
    }

    public static final String amazonUrl(String pkg) {
        return "http://www.amazon.de/gp/mas/dl/android?p="+pkg;
    }

    /**
     * A true amazon flag gives amazonUrl; false falls back to googlePlayUrl.
     */
    public static final String storeUrl(boolean amazon, String pkg) {
        if (amazon) return amazonUrl(pkg);
        return googlePlayUrl(pkg);
    }

    /** Returns the process info of the current process, or null if it cannot be found. */
    public static ActivityManager.RunningAppProcessInfo getCurrentProcessInfo(Context c) {
        // Any exception raised while querying is swallowed, so callers get null both on error and
        // when no entry has this pid.
        try {
            int pid = android.os.Process.myPid();

            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();

            // Entries are matched by the pid of this process, and the first match is returned.
            for (ActivityManager.RunningAppProcessInfo info : l) {
                if (info.pid == pid)
                    return info;
            }
        }
        catch (Throwable t) {

        }

        return null;
    }

}
