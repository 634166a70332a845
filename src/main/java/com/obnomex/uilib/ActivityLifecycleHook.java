/*
 * Holds one shared hook for activity resume and pause callbacks; getInstance returns null until a
 * subclass assigns the protected static field.
 */
package com.obnomex.uilib;

import android.app.Activity;

public abstract class ActivityLifecycleHook {

    protected static ActivityLifecycleHook instance;

    public static ActivityLifecycleHook getInstance() {
        return instance;
    }

    public abstract void onActivityResumed(Activity activity);
    public abstract void onActivityPaused(Activity activity);
}
