package com.obnomex.baseapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import stubs.server.DemoServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the replacement server for a test class and points the app's settings at it: the
 * Application reads the base URL when Robolectric creates it, before the test runs.
 */
public abstract class DemoServerCase {

    protected static DemoServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = DemoServer.start(0);
        System.setProperty("app.baseUrl", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("app.baseUrl");
        server.stop();
    }

    /** Posts a form to the replacement server, as the user's browser or another device does. */
    protected static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The next activity that the given one started, when it is of the type. */
    protected static Intent started(Activity activity, Class<?> type) {
        Intent i = shadowOf(activity).getNextStartedActivity();
        return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()) ? i : null;
    }

    /** Idles the main looper until the value is there (true or not null), 60 s at most. */
    protected static <T> T waitFor(String what, Callable<T> value) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(100);
        }
        throw new AssertionError("no " + what);
    }
}
