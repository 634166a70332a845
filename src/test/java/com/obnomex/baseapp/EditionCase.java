package com.obnomex.baseapp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.obnomex.baseapp.podcast.model.player.media.BaseAppMediaBrowserService;
import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.ProductGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import de.rponline.smartphone.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The news app started from the manifest against the replacement server, for the edition tests:
 * each test class runs in its own JVM (the app sets process-wide state at its creation).
 */
public abstract class EditionCase extends DemoServerCase {

    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BaseAppMediaBrowserService.class));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAccessWifiStatePermission(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ((ImageView) activity.findViewById(R.id.mainDocCoverImg)) != null
                && ((ImageView) activity.findViewById(R.id.mainDocCoverImg)).getDrawable() != null);
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    static ProductGroup group(String shortName) {
        for (ProductGroup g : App.getInstance().getAppState().getPrefs().getIssueList()) {
            if (shortName.equals(g.getShortName())) {
                return g;
            }
        }
        throw new AssertionError("no group " + shortName);
    }

    /** Downloads the issue as the kiosk does and returns the intent that starts the given reader once the download is done. */
    Intent openThroughDownload(Issue issue, Class<? extends Activity> reader) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(BaseApp.getInstance().openIssue(issue));
        Intent[] started = new Intent[1];
        waitFor(() -> {
            ShadowActivity.IntentForResult r = shadow.getNextStartedActivityForResult();
            Intent i = r != null ? r.intent : shadow.getNextStartedActivity();
            if (i != null && i.getComponent() != null && reader.isAssignableFrom(Class.forName(i.getComponent().getClassName()))) {
                started[0] = i;
            }
            return started[0] != null;
        });
        return started[0];
    }

    static void screenshot(Activity a, File file) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        file.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
