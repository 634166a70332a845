package com.obnomex.baseapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import androidx.media.MediaBrowserServiceCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import stubs.server.DemoServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the news app: the replacement server (unless -Dnewsapp.offline=true), then the Application
 * and launcher activity from the manifest under Robolectric, with the app's media browser service hosted
 * (hostMediaBrowserService), so Audio lists and plays the podcast. Prints the visible texts of the first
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
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAccessWifiStatePermission(false);
            MainActivity activity = startMainActivity();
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
            System.out.println("== screenshot " + screenshot(activity.getWindow().getDecorView(), "newsapp.png").getAbsolutePath());
        } finally {
            System.clearProperty("app.baseUrl");
            if (server != null) server.stop();
        }
    }

    /** Draws a window's view at 480 x 800 px into target/{name}. */
    public static File screenshot(View root, String name) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File png = new File("target", name);
        png.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return png;
    }

    /**
     * Starts the launcher activity as Robolectric's setup() does; the app's player, which its media
     * browser service drives, exists once onCreate has run, so the service is hosted before onStart binds it.
     */
    public static MainActivity startMainActivity() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        hostMediaBrowserService(RuntimeEnvironment.getApplication());
        return controller.start().postCreate(null).resume().visible().get();
    }

    /**
     * The host's part of the app's media browser service, done where Android would do it: the service
     * is created once and its binder handed to bindService, so the activity's MediaBrowser connects
     * and its MediaController drives the service's MediaSession. Robolectric's MediaSession delivers
     * no transport controls to the session callback (its session service is an empty proxy), so the
     * session token's controller binder hands them on to the session's callback binder, as the
     * system's session service does. The device's decoder reads every episode as 3 minutes of sound.
     */
    private static void hostMediaBrowserService(Application app) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        BaseAppMediaBrowserService service = Robolectric.buildService(BaseAppMediaBrowserService.class).create().get();
        MediaSession session = (MediaSession) ((MediaSessionCompat) field(service, MediaSessionCompat.class)).getMediaSession();
        ISessionCallback callback = (ISessionCallback) field(session, ISessionCallback.class);
        ISessionController controller = session.getSessionToken().getBinder();
        Object handOn = Proxy.newProxyInstance(ISessionController.class.getClassLoader(), new Class<?>[] {ISessionController.class}, (proxy, m, args) -> {
            String name = "on" + Character.toUpperCase(m.getName().charAt(0)) + m.getName().substring(1);
            for (Method on : ISessionCallback.class.getMethods()) {
                if (on.getName().equals(name) && args != null && on.getParameterCount() == args.length + 2) {
                    Object[] a = new Object[args.length + 2];
                    a[0] = args[0];
                    a[1] = Process.myPid();
                    a[2] = Process.myUid();
                    System.arraycopy(args, 1, a, 3, args.length - 1);
                    return on.invoke(callback, a);
                }
            }
            return m.invoke(controller, args);
        });
        Field binder = MediaSession.Token.class.getDeclaredField("mBinder");
        binder.setAccessible(true);
        binder.set(session.getSessionToken(), handOn);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BaseAppMediaBrowserService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }

    private static Object field(Object owner, Class<?> type) throws IllegalAccessException {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (type.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    return f.get(owner);
                }
            }
        }
        throw new IllegalStateException(type + " in " + owner);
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
