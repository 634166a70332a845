package com.google.firebase.t;

public final class f_2 {
    public static String a() {
        try {
            // Returns null instead of failing when kotlin.KotlinVersion is absent at runtime.
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError ncdfe) {
            return null;
        }
    }
}
