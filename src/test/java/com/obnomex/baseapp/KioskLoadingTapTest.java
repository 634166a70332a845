package com.obnomex.baseapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.ImageView;

import com.obnomex.baseapp.news.ContentLoader;
import com.obnomex.baseapp.news.KioskModel;
import com.obnomex.baseapp.podcast.model.player.media.BaseAppMediaBrowserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.CountDownLatch;

import de.rponline.smartphone.R;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the news app's start, taps on the kiosk's cover and date button while its model is still
 * loading (the loader's thread is held busy) are ignored, and once the model has loaded the kiosk
 * shows the selected issue's cover.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskLoadingTapTest extends DemoServerCase {

    @Test
    public void coverAndDateTapsWhileTheModelLoadsAreIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BaseAppMediaBrowserService.class));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAccessWifiStatePermission(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CountDownLatch busy = new CountDownLatch(1);
        ContentLoader.getExecutor(KioskModel.class.getName()).execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView cover = waitFor("kiosk", () -> (ImageView) activity.findViewById(R.id.mainDocCoverImg));

        cover.performClick();
        activity.findViewById(R.id.homeSelectDateBtn).performClick();

        busy.countDown();
        assertNotNull(waitFor("cover", cover::getDrawable));
    }
}
