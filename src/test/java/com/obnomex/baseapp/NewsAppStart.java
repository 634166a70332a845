package com.obnomex.baseapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.baseapp.podcast.model.player.media.BaseAppMediaBrowserService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.DemoServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the news app: the replacement server (unless -Dnewsapp.offline=true), then the Application
 * and launcher activity from the manifest under Robolectric. Prints the visible texts of the first
 * screen once it settles and saves target/newsapp.png.
 * Run: mvn -B -q test -Dtest=NewsAppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsAppStart {

    private static DemoServer server;

    // the Application reads the base URL when Robolectric creates it, before the test runs
    @BeforeClass
    public static void startServer() throws Exception {
        if (!Boolean.getBoolean("newsapp.offline")) {
            server = DemoServer.start(0);
            System.setProperty("app.baseUrl", server.baseUrl());
        } else {
            System.setProperty("app.baseUrl", "http://127.0.0.1:9");
        }
    }

    @Test
    public void run() throws Exception {
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).declareComponentUnbindable(new ComponentName(app, BaseAppMediaBrowserService.class));
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAccessWifiStatePermission(false);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // the state loads on a worker: wait until the screen stays the same for 15 s (90 s at most)
            String last = "";
            for (int i = 0, still = 0; i < 900 && still < 150; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
                String now = String.join("|", texts(activity.getWindow().getDecorView(), new StringBuilder()).toString());
                still = now.equals(last) ? still + 1 : 0;
                last = now;
            }
            System.out.println("== News app" + (server != null ? " against " + server.baseUrl() : " offline"));
            System.out.print(texts(activity.getWindow().getDecorView(), new StringBuilder()));
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                System.out.print(texts(dialog.getWindow().getDecorView(), new StringBuilder()));
            }
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            File png = new File("target", "newsapp.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream o = new FileOutputStream(png)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            System.out.println("== screenshot " + png.getAbsolutePath());
        } finally {
            System.clearProperty("app.baseUrl");
            if (server != null) server.stop();
        }
    }

    private static StringBuilder texts(View v, StringBuilder out) {
        if (!v.isShown()) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("   ").append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }
}
