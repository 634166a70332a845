package com.google.firebase.t;

public final class f_2 {
    public static String a() {
        try {
            // Returns null instead of failing when g.e_2 is absent at runtime.
            return g.e_2.p.toString();
        } catch (NoClassDefFoundError ncdfe) {
            return null;
        }
    }
}
