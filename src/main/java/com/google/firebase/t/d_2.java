/*
 * Joins name/version pairs into one space-separated string. The g_2 set is joined once in the
 * constructor, and a() appends the e_2 registry's entries, joined anew on each call.
 */
package com.google.firebase.t;

import com.google.firebase.components.m;
import com.google.firebase.components.u;

import java.util.Iterator;
import java.util.Set;

public class d_2 implements i_2 {
    private final String a;
    private final e_2 b;

    d_2(Set<g_2> set, e_2 registry) {
        this.a = d(set);
        this.b = registry;
    }

    public static m<i_2> b() {
        return m.c(i_2.class).b(u.l(g_2.class)).f(container -> new d_2(container.g(g_2.class), e_2.a())).d();
    }

    /**
     * Each g_2 becomes b()/c(), with spaces only between entries, so x,1 and y,2 give "x/1 y/2".
     */
    private static String d(Set<g_2> libraries) {
        final StringBuilder builder = new StringBuilder();
        final Iterator<? extends g_2> iterator = libraries.iterator();
        while (iterator.hasNext()) {
            final g_2 value = iterator.next();
            builder.append(value.b());
            builder.append('/');
            builder.append(value.c());
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    @Override
    public String a() {
        if (b.b().isEmpty()) {
            return a;
        }
        return a + ' ' + d(b.b());
    }
}
