/*
 * Builds a gzip-compressed, Base64-encoded JSON report from the records of a k_2, and stores new
 * records into it, doing the work on executor e. The record path (i to h) and the report path (a
 * to e) both lock the instance, as does b(String), so access to the k_2 is serialized. When p.a(b)
 * is false, a() and j() return l_2.e results directly instead of scheduling work on e. j() does
 * the same when no g_2 was injected.
 */
package com.google.firebase.q;

import android.content.Context;
import android.util.Base64OutputStream;

import c.i.l.p;

import com.google.firebase.components.e0;
import com.google.firebase.components.m;
import com.google.firebase.components.u;
import com.google.firebase.r.b_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class f_2 implements i_2, j_2 {
    /**
     * When built by the private constructor, every get() makes a new k_2 for the same Context and
     * name.
     */
    private final b_2<k_2> a_4;
    private final Set<g_2> d_4;
    private final Executor e;
    private final b_2<com.google.firebase.t.i_2> c_4;
    private final Context b;

    private f_2(Context context, final String firebaseApp, Set<g_2> clients, b_2<com.google.firebase.t.i_2> userAgentProvider, Executor executor) {
        this(new b_2<k_2>() {
            public k_2 get() {
                return new k_2(context, firebaseApp);
            }
        }, clients, executor, userAgentProvider, context);
    }

    f_2(b_2<k_2> storageProvider, Set<g_2> clients, Executor executor, b_2<com.google.firebase.t.i_2> userAgentProvider, Context context) {
        this.a_4 = storageProvider;
        this.d_4 = clients;
        this.e = executor;
        this.c_4 = userAgentProvider;
        this.b = context;
    }

    public static m<f_2> c() {
        final e0 blockingExecutor = e0.a(com.google.firebase.m.a.a.class, Executor.class);
        // The factory passes l() of com.google.firebase.i_2 as the k_2 name, and takes the
        // executor registered under the com.google.firebase.m.a.a qualifier.
        return m.d(f_2.class, i_2.class, j_2.class).b(u.j(Context.class)).b(u.j(com.google.firebase.i_2.class)).b(u.l(g_2.class)).b(u.k(com.google.firebase.t.i_2.class)).b(u.i(blockingExecutor)).f(container -> new f_2(container.a(Context.class), container.a(com.google.firebase.i_2.class).l(), container.g(g_2.class), container.c(com.google.firebase.t.i_2.class), (Executor) container.f(blockingExecutor))).d();
    }

    private String e() throws IOException, JSONException {
        synchronized (this) {
            final k_2 storage = a_4.get();
            // The list is read before b() is called, so the report is built from what c()
            // returned.
            final List<l_2> heartBeats = storage.c();
            storage.b();
            // Output shape is {"heartbeats":[{"agent":..,"dates":[..]},..],"version":"2"}, with
            // one entry per l_2 in list order.
            final JSONArray array = new JSONArray();
            for (int index = 0; index < heartBeats.size(); ++index) {
                final l_2 record = heartBeats.get(index);
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("agent", record.c());
                jsonObject.put("dates", new JSONArray(record.b()));
                array.put(jsonObject);
            }
            final JSONObject object = new JSONObject();
            object.put("heartbeats", array);
            object.put("version", "2");
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final ByteArrayOutputStream byteArrayOutputStream = out;
            // Flags 11 are NO_PADDING (1) + NO_WRAP (2) + URL_SAFE (8), so the result is a single
            // line of URL-safe text.
            final Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream, 11);
            try {
                final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(base64OutputStream);
                try {
                    final String s = object.toString();
                    gzipOutputStream.write(s.getBytes("UTF-8"));
                } catch (Throwable t) {
                    // Closes the stream on failure and attaches any close error as suppressed, so
                    // the original error is the one rethrown.
                    try {
                        gzipOutputStream.close();
                    } catch (Throwable t2) {
                        t.addSuppressed(t2);
                    }
                    throw t;
                }
                // GZIP must close first so its trailer reaches the Base64 stream, which then
                // flushes its last bytes; only after both closes is out complete.
                gzipOutputStream.close();
            } catch (Throwable t3) {
                try {
                    base64OutputStream.close();
                } catch (Throwable t4) {
                    t3.addSuppressed(t4);
                }
                throw t3;
            }
            base64OutputStream.close();
            return out.toString("UTF-8");
        }
    }

    /**
     * Stores the current time with the t.i_2 provider's string through k(), under the instance
     * lock.
     */
    private Void h() {
        synchronized (this) {
            a_4.get().k(System.currentTimeMillis(), c_4.get().a());
            return null;
        }
    }

    @Override
    public d.b.a.b.e.i_2<String> a() {
        if (!p.a(b)) {
            return d.b.a.b.e.l_2.e("");
        }
        return d.b.a.b.e.l_2.c(e, new Callable<String>() {
            public String call() throws Exception {
                return e();
            }
        });
    }

    /**
     * The argument is ignored, and i(millis) decides the result: if true, g() runs and GLOBAL is
     * returned, otherwise NONE. SDK and COMBINED are never returned from here.
     */
    @Override
    public synchronized j_2.a b(String firebaseApp) {
        final long millis = System.currentTimeMillis();
        final k_2 storage = a_4.get();
        if (storage.i(millis)) {
            storage.g();
            return j_2.a.GLOBAL;
        }
        return j_2.a.NONE;
    }

    public Void i() {
        return this.h();
    }

    public d.b.a.b.e.i_2<Void> j() {
        if (d_4.size() <= 0) {
            return d.b.a.b.e.l_2.e(null);
        }
        if (!p.a(b)) {
            return d.b.a.b.e.l_2.e(null);
        }
        return d.b.a.b.e.l_2.c(e, new com.google.firebase.q.a(this));
    }
}
