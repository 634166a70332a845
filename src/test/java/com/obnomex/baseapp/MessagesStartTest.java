package com.obnomex.baseapp;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnomex.baseapp.podcast.model.player.media.BaseAppMediaBrowserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import de.rponline.smartphone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The news app's first start against the replacement server: welcome, hello message, privacy notice, kiosk. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "de-rDE")
public class MessagesStartTest extends DemoServerCase {

    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BaseAppMediaBrowserService.class));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAccessWifiStatePermission(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition gives a value (60 s at most). */
    public static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = condition.call();
            if (t != null) {
                return t;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The message dialog on screen whose arguments hold the key (hello or pending messages). */
    static HelloMessageDialog shownDialog(MainActivity activity, String key) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HelloMessageDialog && f.getArguments().get(key) != null && ((HelloMessageDialog) f).getDialog() != null
                    && ((HelloMessageDialog) f).getDialog().isShowing()) {
                return (HelloMessageDialog) f;
            }
        }
        return null;
    }

    static void screenshot(View root, String name) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(new File("target", name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    @Test
    public void welcomeLeadsThroughTheHelloMessageToTheKiosk() throws Exception {
        MainActivity activity = start();
        View next = await(() -> {
            View v = activity.findViewById(R.id.welcomeNextButton);
            return v != null && v.isShown() ? v : null;
        });
        assertNotNull("welcome shown", next);
        assertEquals("Viel Spaß beim Lesen!", ((TextView) activity.findViewById(R.id.welcomeBulletPointText6)).getText().toString());
        screenshot(activity.getWindow().getDecorView(), "messages-welcome");

        next.performClick();
        HelloMessageDialog hello = await(() -> shownDialog(activity, "helloMessageString"));
        assertNotNull("hello message shown", hello);
        WebView page = hello.getView().findViewById(R.id.helloWebView);
        assertTrue(page.isShown());
        assertTrue(new String(android.util.Base64.decode(shadowOf(page).getLastLoadData().data, 0), "UTF-8").contains("Willkommen"));
        screenshot(hello.getDialog().getWindow().getDecorView(), "messages-hello");

        // closing the hello message leads to the privacy notice; its OK ends the boarding
        hello.getView().findViewById(R.id.dismissButton).performClick();
        AlertDialog privacy = await(() -> {
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d : null;
        });
        assertNotNull("privacy notice", privacy);
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BaseApp.getInstance().isBoardingDone());
        assertFalse(next.isShown());
        assertTrue(activity.findViewById(R.id.homeSelectDateBtn).isShown());
    }
}
