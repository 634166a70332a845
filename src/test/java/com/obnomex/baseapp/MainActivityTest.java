package com.obnomex.baseapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obnomex.baseapp.podcast.model.player.media.BaseAppMediaBrowserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import de.rponline.smartphone.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends DemoServerCase {

    /** A fade asked for while the splash is already hidden (a later init) does not keep a shown splash from fading again. */
    @Test
    public void splashShownAgainFadesOutAfterAFadeWhileHidden() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BaseAppMediaBrowserService.class));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAccessWifiStatePermission(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("kiosk", () -> {
            TextView date = activity.findViewById(R.id.homeSelectDateBtn);
            return date != null && date.getText().length() > 0;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View splash = activity.findViewById(R.id.mainSplash);
        assertEquals("splash hidden after the start", View.INVISIBLE, splash.getVisibility());

        activity.fadeOutSplash();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.showSplash();
        activity.fadeOutSplash();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("splash fades out again", View.INVISIBLE, splash.getVisibility());
    }
}
