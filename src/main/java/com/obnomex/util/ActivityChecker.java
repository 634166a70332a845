package com.obnomex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityChecker {


    /** Returns true if the given activity class is declared for this application. */
    public static boolean isDeclared(Context c, Class<?> activityClass) {
        // The application context is used so the component name carries this app's package.
        Context ctx = c.getApplicationContext();
        ComponentName comp = new ComponentName(ctx, activityClass);

        try {
            // Only the lookup's success matters; NameNotFoundException or any other failure yields
            // false.
            ctx.getPackageManager().getActivityInfo(comp, PackageManager.GET_META_DATA );
            return true;
        }
        catch (Throwable t) {
            return false;
        }
    }


}
