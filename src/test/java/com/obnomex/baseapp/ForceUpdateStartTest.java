package com.obnomex.baseapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.DemoServer;

import static com.obnomex.baseapp.MessagesStartTest.await;
import static com.obnomex.baseapp.MessagesStartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A server config that asks for a newer app version stops the news app at its start with the update dialog, whose OK opens the store. */
@RunWith(RobolectricTestRunner.class)
public class ForceUpdateStartTest {

    private static DemoServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        File data = Files.createTempDirectory("demo-data").toFile();
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        File config = new File(data, "companies_v2.json");
        String json = FileUtils.readFileToString(config, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(config, json.replace("\"minAndroidAppVersion\": \"1.0\"", "\"minAndroidAppVersion\": \"99.0\""), StandardCharsets.UTF_8);
        server = DemoServer.start(0, data, Files.createTempDirectory("demo-state").toFile());
        System.setProperty("app.baseUrl", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("app.baseUrl");
        server.stop();
    }

    @Test
    public void olderAppThanTheServerAsksForShowsTheUpdateDialogThatOpensTheStore() throws Exception {
        MainActivity activity = start();
        AlertDialog dialog = await(() -> {
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.getButton(DialogInterface.BUTTON_POSITIVE) != null
                    && "Eine neue Version der App ist verfuegbar.".equals(shadowOf(d).getMessage().toString()) ? d : null;
        });
        assertNotNull("update dialog", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=de.rponline.smartphone", store.getDataString());
        assertTrue(activity.isFinishing());
    }
}
