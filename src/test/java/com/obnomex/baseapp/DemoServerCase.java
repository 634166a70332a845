package com.obnomex.baseapp;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.server.DemoServer;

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
}
