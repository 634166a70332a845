/*
 * Builds g_2 components: a() from a fixed name and version, and b() from a name whose version the
 * extractor derives from the Context supplied by the container.
 */
package com.google.firebase.t;

import android.content.Context;

import com.google.firebase.components.m;
import com.google.firebase.components.u;

public class h_2 {
    public static m<?> a(final String name, final String version) {
        return m.j(g_2.a(name, version), g_2.class);
    }

    public static m<?> b(final String name, final a<Context> extractor) {
        return m.k(g_2.class).b(u.j(Context.class)).f(container -> g_2.a(name, extractor.a(container.a(Context.class)))).d();
    }

    public interface a<T> {
        String a(final T value);
    }
}
